package com.welrevan.CPUControl;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Home-screen widget: WidgetService keeps its views up to date while any widget is placed.
 */
public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onEnabled(Context context) {
		context.startService(new Intent(context, WidgetService.class));
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Started on every update too. If the service is already running, this delivers another
		// start request instead of a second instance.
		context.startService(new Intent(context, WidgetService.class));
	}

	@Override
	public void onDisabled(Context context) {
		context.stopService(new Intent(context, WidgetService.class));
	}
}
