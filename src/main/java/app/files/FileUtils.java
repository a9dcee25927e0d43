/*
 * Public class that makes the helpers of the package-private FileNames reachable from other
 * packages.
 */
package app.files;

public abstract class FileUtils extends FileNames {
}
