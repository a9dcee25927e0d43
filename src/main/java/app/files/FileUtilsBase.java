package app.files;

/**
 * Root of the file helper classes (FileNames, FileUtils); it holds no helpers of its own.
 */
abstract class FileUtilsBase {
}
