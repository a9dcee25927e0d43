/*
 * Appends src with each pair of neighbouring blocks exchanged; a block size under 1 counts as 1,
 * and a tail shorter than two blocks is copied unchanged. For "abcdefg" with block size 2 the
 * result is "cdabefg".
 */
package app.storage;

public abstract class StringSwapper {
	public static void
	appendSwapped(StringBuilder out, String src, int swapBlockSize) {
		final int blockSize = (swapBlockSize >= 1 ? swapBlockSize : 1);
		final int bytesPerIteration = blockSize * 2;
		
		int bytesSwapped = src.length() / bytesPerIteration * bytesPerIteration;
		int bytesToAppend = src.length() - bytesSwapped;
		
		for (int offset = 0; offset < bytesSwapped; offset += bytesPerIteration) {
			int middle = offset + blockSize;
			int end = offset + bytesPerIteration;
			out.append(src.substring(middle, end));
			out.append(src.substring(offset, middle));
		}
		
		/* Add the remaining bytes */
		if (bytesToAppend > 0) {
			out.append(src.substring(bytesSwapped));
		}
	}
}
