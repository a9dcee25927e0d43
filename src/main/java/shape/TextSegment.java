/*
 * Prepares one line of text for display. It builds the line's BidiText through EmojiSplitter,
 * reorders right-to-left runs into visual order, and records where each break-iterator segment
 * starts in the displayed string. splitText wraps a string by counting those segments and creates
 * one TextSegment per line. The constructor sets displayText, boundaries and truncated through
 * reorderBidi, then mapOffset and reversed read that state; the other layout fields start at zero
 * or empty. The copy constructor duplicates arrays, bounds, path and BidiText, so the copy can
 * change without touching the original.
 */
package shape;

import android.graphics.Path;
import android.graphics.Rect;

import java.text.Bidi;
import java.text.BreakIterator;
import java.util.ArrayList;

import app.text.BreakIteratorHolder;
import app.text.TextShaper;

public class TextSegment {
    
    public final BidiText text;
    
    public String source;
    public String displayText;  // may be BiDi reversed
    
    /**
     * Number of entries stored in boundaries; also the length of advances.
     */
    public int boundaryCount;
    /**
     * Segment start offsets in displayText, in display order; sized to the source length, so
     * recording stops when full. Null when there are as many boundaries as characters.
     */
    public int[] boundaries;
    
    public boolean reordered;   // BiDi reordered
    public boolean truncated;   // true when boundaries don't map one-to-one to characters
    
    public float[] advances;    
    public float lineWidth;
    public float lineHeight;
    public String reversed;
    public Rect bounds;
    public Path path;
    
    public float scaleX;
    public float scaleY;
    public float spacing;
    
    public int start;
    public int end;
    
    public TextSegment ( final String text, final BreakIteratorHolder nl ) {
        
        this.text = EmojiSplitter.buildSegments( text );
        
        this.source = this.text.getText();
        
        int length = this.source.length();
        
        this.boundaryCount = 0;
        // Must exist before reorderBidi, which fills it through recordBoundaries and
        // appendReversed.
        this.boundaries = new int[ length ];
        
        this.reordered = this.reorderBidi( nl );
        
        // Fewer boundaries than characters means offsets need the table. An equal count is treated
        // as one boundary per character, so the table is dropped and mapOffset returns its
        // argument. Empty text gives 0 and 0 and takes the else branch.
        if ( boundaryCount < length ) {
            this.truncated = true;
        }
        else {
            this.boundaries = null;
            this.truncated = false;
        }
        
        // One advance per segment, not per character.
        this.advances = new float[ boundaryCount ];
        
        this.lineWidth = 0;
        this.lineHeight = 0;
        this.reversed = null;
        this.bounds = new Rect();
        this.path = new Path();
        
        this.scaleX = 0;
        this.scaleY = 0;
        this.spacing = 0;
        
        this.start = 0;
        this.end = 0;
    }
    
    public TextSegment ( final TextSegment obj ) {
        this.source = obj.source;
        this.displayText = obj.displayText;
        
        this.boundaryCount = obj.boundaryCount;
        
        if ( obj.boundaries == null ) {
            this.boundaries = null;
        }
        else {
            this.boundaries = new int [ obj.boundaries.length ];
        
            System.arraycopy( obj.boundaries  , 0   , this.boundaries, 0, obj.boundaries.length );
        }
        
        // obj.advances must be non-null; like boundaries it gets its own array, while the strings
        // are shared.
        this.advances = new float[ obj.advances.length ];
        System.arraycopy( obj.advances  , 0   , this.advances, 0, obj.advances.length );
        
        this.lineWidth = obj.lineWidth;
        this.lineHeight = obj.lineHeight;
        this.reordered = obj.reordered;
        this.truncated = obj.truncated;
        this.reversed = obj.reversed;
        this.bounds = new Rect( obj.bounds );
        
        this.path = new Path();
        this.path.set( obj.path );
        
        this.scaleX = obj.scaleX;
        this.scaleY = obj.scaleY;
        this.spacing = obj.spacing;
        this.start = obj.start;
        this.end = obj.end;
        
        this.text = new BidiText( obj.text );
    }
    
    /**
     * textLength counts break-iterator segments per line, spaces included, not characters.
     */
    public static void splitText( final ArrayList list, final String str, final int textLength, final boolean cutWords, final BreakIteratorHolder nl ) {
        if ( textLength <= 0 ) {
            // no text wrapping
            list.add( new TextSegment( str, nl ) );
        }
        else {
            
            // wrap text
            int strLen = str.length();
            
            // Indexed by segment; the count < strLen check below keeps writes within these arrays.
            int[] ind = new int    [ strLen ];
            boolean[] sps = new boolean[ strLen ];      // true if the segment is a single space
            
            BreakIterator sWB = nl.getIterator();
            sWB.setText( str );
            int start = sWB.first();
            int count = 0;

            // create words
            for ( int end = sWB.next(); end != BreakIterator.DONE; start = end, end = sWB.next() ) {

                if ( count < strLen ) {
                    ind[ count ] = start;

                    if ( end - start == 1 && str.charAt( start ) == ' ' )
                        sps[ count ] = true;
                    else
                        sps[ count ] = false;

                    count++;
                }
            }
            
            boolean spc = true;
            int sta = 0;
            // Space segments at a line start are skipped. Example: the iterator yields aa, space,
            // bb, space, cc (count 5) and textLength is 3. From 0 the remaining 5 exceed 3, and
            // the search back from index 3 finds a space, so "aa bb" is added and sta becomes 4.
            // The one remaining segment fits, so "cc" is added.
            for ( ; sta < count; ) {
                
                if ( sps[ sta ] ) {
                    // space
                    sta++;

                    continue;
                }
                else {
                    spc=false;
                    if ( count - sta <= textLength ) {  // remaining segments fit

                        int stIndex = sta >= count ? strLen : ind[sta];
                        
                        list.add( new TextSegment( str.substring( stIndex ), nl ) );
                        sta=count;

                        break;                          // END
                    }
                    else {                              // remaining segments too long
                        // Here count - sta > textLength, so sta + textLength is below count and
                        // indexes sps in range.
                        int prevSepIndex = sta + textLength;

                        // search back for separator
                        while ( prevSepIndex > sta && !sps[ prevSepIndex ] ) prevSepIndex--;

                        // The line ends before the space segment, and the next line starts just
                        // after it.
                        if ( prevSepIndex > sta ) {
                            
                            int stIndex = sta >= count ? strLen : ind[sta];
                            int prIndex = prevSepIndex >= count ? strLen : ind[prevSepIndex];

                            list.add( new TextSegment( str.substring( stIndex, prIndex ), nl ) );

                            sta = prevSepIndex + 1;
                            continue;
                        }

                        // no separator within line: cut the word or extend it to the next separator
                        prevSepIndex = sta + textLength;

                        // With cutWords the line is exactly textLength segments and the next line
                        // starts at the cut; otherwise the line runs on to the next space, which
                        // is then skipped.
                        if ( !cutWords )
                            while ( prevSepIndex < count && !sps[ prevSepIndex ] ) prevSepIndex++;

                        // If no space was found before the end, the rest of the string becomes the
                        // last line.
                        if ( prevSepIndex < count ) {
                            
                            int stIndex = sta >= count ? strLen : ind[sta];
                            int prIndex = prevSepIndex >= count ? strLen : ind[prevSepIndex];

                            list.add( new TextSegment( str.substring( stIndex, prIndex ), nl ) );
                            
                            if (cutWords) sta = prevSepIndex;
                            else sta = prevSepIndex + 1;
                            continue;
                        }
                        else {
                            
                            int stIndex = sta >= count ? strLen : ind[sta];
                            
                            list.add( new TextSegment( str.substring( stIndex ), nl ) );
                            sta=count;

                            break;                      // END
                        }
                    }
                }
            }
            
            if ( sta < count ) {
                
                int stIndex = sta < count ? ind[ sta ] : strLen;
                list.add( new TextSegment( str.substring( stIndex ), nl ) );
            }
            else if ( spc ) {
                // spc stays true only when every segment was a single space or there were none, as
                // with an empty string; a single space segment is added then.
                list.add( new TextSegment( " ", nl ) );
            }
            
        }
    }
    
    private void recordBoundaries ( final BreakIteratorHolder nl, final String str, final int startIndex ) {
        
        // Stops recording once boundaries is full, even if the iterator has more segments.
        int max = boundaries.length;
        
        BreakIterator sWB = nl.getIterator();
        sWB.setText( str );
        
        int start = sWB.first();
        
        // create words indexes
        for ( int end = sWB.next(); end != BreakIterator.DONE; start = end, end = sWB.next() )
            if ( boundaryCount < max )
                boundaries[ boundaryCount++ ] = start+startIndex;
    }
    
    /**
     * Walks segments from last to first, recording sb's length before each append, so segment
     * order flips but characters within a segment keep theirs. For "ab cd" it appends cd, a space
     * and ab, with boundaries at 0, 2 and 3 past sb's starting length.
     */
    private void appendReversed( final BreakIteratorHolder nl, final String str, final StringBuilder sb ){
        int max = boundaries.length;
        
        BreakIterator sWB = nl.getIterator();
        sWB.setText( str );
        
        int index = sWB.last();
        
        // create words indexes
        for ( int start = sWB.previous(); start != BreakIterator.DONE; index = start, start = sWB.previous() ) {
            if ( boundaryCount < max ) boundaries[ boundaryCount++ ] = sb.length();
            
            sb.append( str, start, index );
        }
    }
    
    private boolean reorderBidi ( final BreakIteratorHolder nl ) {
        
        // Null or empty text records no boundaries, leaving boundaryCount at 0.
        if ( this.source == null || this.source.length() == 0 ) {
            this.displayText = this.source;
            return false;
        }
        
        // Text with no strong-direction characters counts as left to right and takes the first
        // branch.
        Bidi bidi = new Bidi( this.source, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT );
        
        if ( bidi.isLeftToRight() ) {
            // LTR
            this.displayText = this.source;
            
            recordBoundaries( nl, displayText, 0 );
            
            return false;
        }
        else {
            
            // BiDi reverse RTL sections to LTR
            
            int runCount = bidi.getRunCount();

            byte[] levels = new byte[runCount];
            Integer[] runOrder = new Integer[runCount];

            for ( int i = 0; i < runCount; i++ ) {
                levels[i] = (byte) bidi.getRunLevel( i );
                runOrder[i] = i;
            }

            // Reorders the run indices into visual order; levels stays indexed by logical run.
            Bidi.reorderVisually( levels, 0, runOrder, 0, runCount );

            StringBuilder sb = new StringBuilder();

            for ( int i = 0; i < runCount; i++ ) {
                int index = runOrder[i];

                int start = bidi.getRunStart( index );
                int end = bidi.getRunLimit( index );

                // odd levels are RTL
                if ( ( levels[index] & 1) != 0 ) {
                    // RTL
                    
                    String src = this.source.substring( start, end );

                    String str = src;
                    // If shaping throws, the error is logged and the unshaped run is used.
                    try { str = TextShaper.shape( src ); }
                    catch ( Throwable th ) { log.Log2.error( th ); }
                    // Right-to-left runs are appended with their segments reversed, so displayText
                    // reads left to right.
                    appendReversed( nl, str, sb );
                }
                else {
                    // LTR
                    
                    String src = this.source.substring( start, end );
                    
                    // Offsets are shifted by sb's current length so they point into displayText.
                    recordBoundaries( nl, src, sb.length() );
                    
                    sb.append( src );
                }
            }

            this.displayText = sb.toString();

            // True means the text went through run reordering, even if the result happens to match
            // source.
            return true;
        }
    }

    // boundaryIndex is index of boundaries
    public int mapOffset( final int boundaryIndex ) {
        // An index past the last segment maps to the end of displayText, so mapOffset(i + 1)
        // closes the last segment. With boundaries 0, 2, 3 over "cd ab", mapOffset(3) = 5.
        if ( truncated ) {
            return boundaryIndex >= boundaryCount ? this.displayText.length() : boundaries[boundaryIndex];
        }
        
        return boundaryIndex;
    }

    /**
     * The result is cached. In the segmented case, segment order is reversed but characters within
     * a segment are not. Otherwise displayText is reversed per character; StringBuilder.reverse keeps
     * surrogate pairs together.
     */
    public String reversed() {
        // RTL
        if ( this.reversed == null ) {
            if ( this.truncated ) {
                // words segments
                StringBuilder sb = new StringBuilder();
                int i = 0;
                // With boundaries 0, 2, 3 over "cd ab", this appends ab, a space and cd, giving
                // "ab cd".
                for ( i = boundaryCount-1; i >= 0; i-- )
                    sb.append( displayText.substring( mapOffset( i ), mapOffset( i+1 ) ) );
                
                this.reversed = sb.toString();
            }
            else this.reversed = new StringBuilder( displayText ).reverse().toString();
        }
            
        return this.reversed;
    }
}
