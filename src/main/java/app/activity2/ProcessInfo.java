/*
 * Keeps a three-entry process-id history, newest first, in one shared instance. BaseActivity
 * writes it into instance state as 12 big-endian bytes and reads it back. refreshPids, run by
 * describe, save, restore and BaseActivity.onCreate, moves the current pid to the front whenever
 * it differs from the newest entry.
 */
package app.activity2;

import android.os.Process;

public class ProcessInfo {

	private static ProcessInfo instance;

	private final int[] pids = new int[3];

	protected ProcessInfo () {
		pids[0] = Process.myPid();
	}

	public static ProcessInfo getInstance() {
		if (instance == null) {
			instance = new ProcessInfo();
		}
		return instance;
	}

	/**
	 * Reads big-endian. Each byte is masked because Java bytes are signed, so 0xFF would otherwise
	 * sign-extend to -1 and fill the higher bits.
	 */
	private int readInt(byte[] buffer, int index) {
		int value = 0;
		value |= (buffer[index++] << 24) & 0xFF000000;
		value |= (buffer[index++] << 16) & 0x00FF0000;
		value |= (buffer[index++] << 8) & 0x0000FF00;
		value |= buffer[index] & 0x000000FF;
		return value;
	}

	private void writeInt(byte[] buffer, int index, int value) {
		buffer[index++] = (byte) ((value >>> 24) & 0xFF);
		buffer[index++] = (byte) ((value >>> 16) & 0xFF);
		buffer[index++] = (byte) ((value >>> 8) & 0xFF);
		buffer[index] = (byte) (value & 0xFF);
	}

	public String describe() {
		refreshPids();
		StringBuilder sb = new StringBuilder();
		sb.append("UID=").append(Process.myUid());
		sb.append(",PID=").append(pids[0]).append("/").append(pids[1]).append("/").append(pids[2]);
		sb.append(",ARCH=").append(Process.is64Bit() ? "64" : "32");
		return sb.toString();
	}

	public void restore(byte[] data) {
		// Null or short data is ignored and the current history is kept.
		if (data == null || data.length < 12) return;
		pids[0] = readInt(data, 0);
		pids[1] = readInt(data, 4);
		pids[2] = readInt(data, 8);
		refreshPids();
	}

	public byte[] save() {
		refreshPids();
		byte[] data = new byte[12];
		writeInt(data, 0, pids[0]);
		writeInt(data, 4, pids[1]);
		writeInt(data, 8, pids[2]);
		return data;
	}

	public void refreshPids() {
		int value;
		value = Process.myPid();
		// Example: history 100/0/0 restored in process 200 becomes 200/100/0, and the same pid
		// leaves it unchanged. The oldest entry is dropped.
		if (value != pids[0]) {
			pids[2] = pids[1];
			pids[1] = pids[0];
			pids[0] = value;
		}
	}

}
