/*
 * Keeps one synchronized map from placeholder keys to replacement strings, and lists the
 * placeholder tokens with their display labels. getValues rewrites the date and time keys from the
 * current clock on each call. merge adds an ExifHandler's map, setName stores the name entry, and
 * copy takes a snapshot after that refresh. addPlaceholders is static and never touches the map:
 * it fills two parallel lists whose tokens wrap the same keys in {# and #}.
 */
package shape;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.color.metadata.ExifHandler;
import util.ResourceUtils;

public class DatePlaceholders {
    
    /**
     * Live map shared by every synchronized method; keys are bare names such as "date" or "name",
     * without the {# #} wrapping used in the token list.
     */
    private final HashMap values = new HashMap();
    
    public synchronized void clear(){
        values.clear();
    }
    
    /**
     * Runs getValues first, so the snapshot holds freshly formatted date and time entries plus
     * whatever merge and setName stored; later changes to the live map do not reach it.
     */
    public synchronized Map copy(){
        return new HashMap(getValues());
    }
    
    public synchronized void merge( final ExifHandler exif){
        if (exif != null) values.putAll(exif.getExifMap());
    }
    
    public synchronized Map getValues(){
        
        // One Date serves every key, so all fields describe the same instant, and Locale.US keeps
        // month and weekday names in English. At 14:05:09, for example, time becomes 140509, hh
        // 14, h12 2, mi 05 and ap PM. These puts run on every call and overwrite any same-named
        // entries added earlier.
        final Date date = new Date();
        final Locale loc = Locale.US;
        
        values.put( "date"          , new SimpleDateFormat("yyyyMMdd", loc).format(date));
        values.put( "time"          , new SimpleDateFormat("HHmmss", loc).format(date));
        values.put( "yyyy"          , new SimpleDateFormat("yyyy", loc).format(date));
        values.put( "mm"            , new SimpleDateFormat("MM", loc).format(date));
        values.put( "mmm"           , new SimpleDateFormat("MMM", loc).format(date));
        values.put( "mmmm"          , new SimpleDateFormat("MMMM", loc).format(date));
        values.put( "dd"            , new SimpleDateFormat("dd", loc).format(date));
        values.put( "eee"           , new SimpleDateFormat("EEE", loc).format(date));
        values.put( "eeee"          , new SimpleDateFormat("EEEE", loc).format(date));
        values.put( "hh"            , new SimpleDateFormat("HH", loc).format(date));
        values.put( "h12"           , new SimpleDateFormat("h", loc).format(date));
        values.put( "mi"            , new SimpleDateFormat("mm", loc).format(date));
        values.put( "ss"            , new SimpleDateFormat("ss", loc).format(date));
        values.put( "ap"            , new SimpleDateFormat("a", loc).format(date));
        
        // Returns the live map itself, so a caller holding it sees later changes; use copy for a
        // detached map.
        return values;
    }
    
    public synchronized void setName(final String name){
        values.put( "name", name );
    }
    
    public static void addPlaceholders( final Context context, final List placeholders, final List names ){
        
        // Each placeholder add is paired with one names add, keeping both lists the same length
        // and index-aligned. The three month forms share one label, as do the two weekday forms.
        placeholders.add( "{#name#}"  ); names.add( ResourceUtils.getString( context, 80));
        placeholders.add( "{#date#}"  ); names.add( ResourceUtils.getString( context, 311));
        placeholders.add( "{#time#}"  ); names.add( ResourceUtils.getString( context, 312));
        
        placeholders.add( "{#yyyy#}"  ); names.add( ResourceUtils.getString( context, 179));
        placeholders.add( "{#mm#}"    ); names.add( ResourceUtils.getString( context, 180));
        placeholders.add( "{#mmm#}"   ); names.add( ResourceUtils.getString( context, 180));
        placeholders.add( "{#mmmm#}"  ); names.add( ResourceUtils.getString( context, 180));
        placeholders.add( "{#dd#}"    ); names.add( ResourceUtils.getString( context, 181));
        
        placeholders.add( "{#eee#}"   ); names.add( ResourceUtils.getString( context, 182));
        placeholders.add( "{#eeee#}"  ); names.add( ResourceUtils.getString( context, 182));
        
        placeholders.add( "{#hh#}"    ); names.add( ResourceUtils.getString( context, 183));
        placeholders.add( "{#h12#}"   ); names.add( ResourceUtils.getString( context, 183) + " (1-12)");
        placeholders.add( "{#mi#}"    ); names.add( ResourceUtils.getString( context, 184));
        placeholders.add( "{#ss#}"    ); names.add( ResourceUtils.getString( context, 185));
        placeholders.add( "{#ap#}"    ); names.add( "AM/PM");
        
        // add Exif labels
        ExifHandler.addExifLabels( context, placeholders, names );
    }
}
