package com.welrevan.CPUControl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The stand-in device's /sys nodes (stubs/device) for tests: read and write them, and put back
 * what a test changed.
 */
class Device {

	static final String CPUFREQ = "/sys/devices/system/cpu/cpu0/cpufreq/";

	private final Map<File, String> saved = new HashMap<File, String>();

	/** Remembers every node as it is now. */
	Device() throws IOException {
		// The snapshot is taken at construction, so create the Device before a test changes any
		// node.
		save(new File("/sys"));
	}

	private void save(File file) throws IOException {
		if (file.isDirectory()) {
			for (File child : file.listFiles())
				save(child);
		} else {
			saved.put(file, read(file.getPath()));
		}
	}

	/** Puts every remembered node back, and removes the nodes added since. */
	void restore() throws IOException {
		// Added files are deleted first, and write recreates missing parent folders, so removed
		// nodes come back. Folders added since the snapshot remain.
		removeAdded(new File("/sys"));
		for (Map.Entry<File, String> node : saved.entrySet())
			write(node.getKey().getPath(), node.getValue());
	}

	private void removeAdded(File file) {
		if (file.isDirectory()) {
			for (File child : file.listFiles())
				removeAdded(child);
		} else if (!saved.containsKey(file)) {
			file.delete();
		}
	}

	static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	static void write(String path, String text) throws IOException {
		File file = new File(path);
		// Recreates folders that remove deleted, so restore can write the nodes inside them.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Removes a node or a folder of nodes; restore brings them back. */
	static void remove(String path) {
		File file = new File(path);
		if (file.isDirectory()) {
			for (File child : file.listFiles())
				remove(child.getPath());
		}
		// Children are deleted first, because File.delete fails on a folder that is not empty.
		file.delete();
	}
}
