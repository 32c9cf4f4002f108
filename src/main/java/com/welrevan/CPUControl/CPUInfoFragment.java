/*
 * Shows the contents of /proc/cpuinfo in a scrolling text view and keeps it fresh while the
 * fragment is resumed. onCreateView reads it once, so the view has text straight away. onResume
 * then starts a background task that rereads it through a root shell every three seconds. onPause
 * clears the shared volatile flag that ends that task's loop.
 */
package com.welrevan.CPUControl;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CPUInfoFragment extends Fragment {

	private String cpuInfo;
	private TextView text1;
	
    /**
     * Written on the main thread by onResume and onPause and read by the worker loop, hence
     * volatile.
     */
    private volatile boolean runTask = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		if (container == null) {
			// No containing frame, so there is no view to show.
			return null;
		}

		ScrollView layout = (ScrollView)inflater.inflate(R.layout.cpu_info, container, false);
		text1 = (TextView)layout.findViewById(R.id.text_cpu_info);

		getCpuInfo();
		text1.setText(cpuInfo);
		return layout;
	}
	
    @Override
    public void onResume() {
        super.onResume();

        runTask = true;

        new cpuInfoTask().execute();
    }

    @Override
    public void onPause(){
        super.onPause();
        runTask = false;
    }
	
    private class cpuInfoTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            while(runTask) {
                // getCpuInfo runs on the worker thread, while the text view is touched only in
                // onProgressUpdate on the main thread.
                getCpuInfo();
                publishProgress();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... progress)
        {
            text1.setText(cpuInfo);
        }
    }

	protected void getCpuInfo() {
		Process p = null;
		try {
			// Each call starts a new su process and reads its whole output into cpuInfo; on
			// IOException the previous text is left as it was.
			p = Runtime.getRuntime().exec("su");

			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());

			// The trailing exit ends the su shell, so waitFor below returns and the reader then
			// sees the end of the stream.
			dOS.writeBytes("cat /proc/cpuinfo\n");
			dOS.writeBytes("exit\n");
			dOS.flush();

			try {
				p.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			BufferedReader bf = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			StringBuilder text = new StringBuilder();

			while ((line = bf.readLine()) != null) {
				text.append(line);
				text.append("\n");
			}
			cpuInfo = text.toString();
		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			if (p != null)
				p.destroy();
		}
	}

}
