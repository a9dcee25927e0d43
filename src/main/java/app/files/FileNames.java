/*
 * Takes a File's name and returns the text after its last dot, through
 * StringUtils.substringAfterLast.
 */
package app.files;

import androidx.annotation.NonNull;

import java.io.File;

import text.StringUtils;

abstract class FileNames extends FileUtilsBase {
    public static String getNameWithoutDots(@NonNull final File file) {
        final String str = file.getName();
        return StringUtils.substringAfterLast(str, '.',"");
    }
}
