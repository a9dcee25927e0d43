package shape;

import android.content.Context;
import android.text.Spanned;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiSpan;

import java.text.BreakIterator;

import util.ResourceUtils;

/**
 * Emoji splitter helper
 */

public abstract class EmojiSplitter
{
	/**
	 * Split a string into grapheme segments
	 * 
	 * @param ctx Context
	 * @param segments List of segments
	 * @param str String
	 */

	private static void emitGraphemes(Context ctx, EmojiCodeList segments, String str) {
		BreakIterator ch_bi = BreakIterator.getCharacterInstance(ResourceUtils.getLocale(ctx));
		ch_bi.setText(str);
		
		int ch_start = ch_bi.first();
		int ch_end;
		
		// first() is always 0, and each step yields one user-perceived character, so a combining
		// sequence stays in a single segment; an empty string emits nothing.
		while ((ch_end = ch_bi.next()) != BreakIterator.DONE) {
			segments.addItem(new SpanText(str.substring(ch_start, ch_end)));
			ch_start = ch_end;
		}
	}

	public static SpanText toSegment(String str) {
		// When EmojiCompat is missing or not loaded, or no emoji span is found, the whole string
		// becomes one plain segment.
		if (EmojiCompat.isConfigured() && EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) {
			CharSequence cs = EmojiCompat.get().process(str);
			
			if (cs instanceof Spanned) {
				Spanned sp = (Spanned) cs;
				int l = cs.length();
				
				// Obtain the first span that we are working with
				
				EmojiSpan[] spans = sp.getSpans(0, l, EmojiSpan.class);

				if (spans.length > 0) {
					// Only the first emoji span is used; later spans are ignored.
					EmojiSpan span = spans[0];

					int start = sp.getSpanStart(span);
					int end = sp.getSpanEnd(span);

					// Clamp the span to the string bounds
					
					if (start < 0) { start = 0; }
					if (end > l) { end = l; }
				
					if (end > start) {
						return new SpanText(str, span, sp, start, end);
					}
				}
			}
		}

		return new SpanText(str);
	}

	/**
	 * Process a string into a list of SpanTexts
	 *
	 * @param ctx Context
	 * @param segments Text
	 * @param str Input string
	 */

	public static void emitSegments(Context ctx, EmojiCodeList segments, CharSequence str, boolean useCompat) {
		// Cleared first so an empty or null input leaves an empty list rather than stale segments.
		segments.clear();

		if (str == null || str.length() <= 0) {
			return;
		} else if (!EmojiCompat.isConfigured()) {
			emitGraphemes(ctx, segments, str.toString());
			return;
		}

		// Does the string use fonts from EmojiCompat?

		if (useCompat && EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) {
			CharSequence cs = EmojiCompat.get().process(str);

			// A null result from process keeps the original text.
			if (cs != null) {
				str = cs;
			}
		}

		// Process characters

		if (str instanceof Spanned) {
			Spanned sp = (Spanned) str;
			int l = sp.length();
			EmojiSpan[] spans = sp.getSpans(0, l, EmojiSpan.class);
			int ch_start = 0;

			// Process output

			for (EmojiSpan span : spans) {
				// Starts are clamped to ch_start so segments never overlap: if the previous span
				// ended at 5 and this one starts at 4, it is treated as starting at 5.
				int start = sp.getSpanStart(span);
				int end = sp.getSpanEnd(span);

				// Save emoji / span to the collection

				if (start < ch_start) { start = ch_start; }
				if (end > l) { end = l; }

				// Process characters that are present

				if (start > ch_start) {
					emitGraphemes(ctx, segments, sp.subSequence(ch_start, start).toString());
				}

				// Output span segment

				if (end > start) {
					// The full string is passed, with start and end as offsets into it.
					segments.addItem(new SpanText(str.toString(), span, sp, start, end));
				}
				
				ch_start = end;
			}

			// Text after the last span still needs grapheme segments.
			if (ch_start < l) {
				emitGraphemes(ctx, segments, sp.subSequence(ch_start, l).toString());
			}
		} else {
			emitGraphemes(ctx, segments, str.toString());
		}
	}
	
	/**
	 * Build a segment list from a string
	 *
	 * @param str String
	 * @return BidiText elements
	 */

	public static BidiText buildSegments(String str) {
		// str must be non-null; the length check would throw otherwise.
		CharSequence string = str;
		
		// Nothing to split for empty strings or without EmojiCompat
		
		if (string.length() <= 0) {
			return new BidiText();
		} else if (!EmojiCompat.isConfigured()) {
			return new BidiText(str);
		}
		
		if (EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) {
			CharSequence cs = EmojiCompat.get().process(str);
			
			if (cs != null) {
				string = cs;
			}
		}
		
		// Build segments
		
		BidiText segments = new BidiText();
		
		if (string instanceof Spanned) {
			Spanned sp = (Spanned) string;
			int l = sp.length();
			
			EmojiSpan[] spans = sp.getSpans(0, l, EmojiSpan.class);
			int ch_start = 0;
			
			// Process output
			
			for (EmojiSpan span : spans) {
				int start = sp.getSpanStart(span);
				int end = sp.getSpanEnd(span);
				
				// Save emoji / span to the collection
				
				if (start < ch_start) { start = ch_start; }
				if (end > l) { end = l; }
				
				// Process characters that are present
				
				if (start > ch_start) {
					segments.addText(sp, ch_start, start);
				}
				
				// Output span segment
				
				if (end > start) {
					segments.addSpan(span, sp, start, end);
				}
				
				ch_start = end;
			}
			
			if (ch_start < l) {
				segments.addText(sp, ch_start, l);
			}
		} else {
			segments.addText(string, 0, string.length());
		}
		
		// Finished building
		
		segments.build();
		return segments;
	}

	/**
	 * Run a string through EmojiCompat when it is loaded
	 *
	 * @param str Input string
	 * @return Processed string, or the input if unchanged
	 */

	public static CharSequence processEmoji(CharSequence str) {
		// str must be non-null.
		int l = str.length();
		
		// Nothing to process for empty strings or without EmojiCompat
		
		if (l <= 0) {
			return str;
		} else if (!EmojiCompat.isConfigured()) {
			return str;
		}
		
		// Does the string use fonts from EmojiCompat?
		
		if (EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) {
			CharSequence cs = EmojiCompat.get().process(str);

			if (cs != null) {
				str = cs;
			}
		}
		
		return str;
	}
}
