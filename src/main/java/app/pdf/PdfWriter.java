/*
 * Writes a PDF built from JPEG files, one image per page, straight to an output stream in a single
 * pass. It records the byte offset of every object so the cross-reference table can be emitted at
 * the end. Calls go in this order: the optional setApiLevel, setCreator and setOutlines, then
 * begin, then one addImage per page, then finish. Object 0 is the free entry, and object 1, the
 * page tree, is reserved at begin but written only in finish, once the page references in kids are
 * complete. Pages can be grouped into a two-level outline whose groups are named by setOutlines.
 */
package app.pdf;

import app.color.metadata.DocumentInfo;
import app.color.metadata.IccProfile;
import app.color.metadata.PdfStrings;
import app.errno.Errno;
import app.file.StreamUtil;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;
import lib.exception.LErrnoException;
import lib.exception.LException;
import log.Log2;

public class PdfWriter {
    /**
     * One cross-reference line per object number, indexed by that number. Each holds the byte
     * offset recorded when the object was started, so objects may be written in any order.
     */
    private final ArrayList xrefEntries = new ArrayList();
    /**
     * Outline groups in the order given to setOutlines, selected by addImage's outlineIndex and
     * cleared once finish writes them.
     */
    private final ArrayList outlines = new ArrayList();
    /**
     * Header version. setApiLevel must run before begin to change it, because begin writes the
     * header.
     */
    private String version = "1.4";
    private byte[] iccProfile;
    private OutputStream output;
    private String infoSource;
    private int pageWidth;
    private int pageHeight;
    /**
     * Bytes written since begin. Every write adds its length here so the xref offsets stay exact.
     */
    private int byteOffset;
    /**
     * Next unused object number. begin sets it to 2 because 0 is the free entry and 1 is kept for
     * the page tree.
     */
    private int objectNumber;
    /**
     * Pages added so far. It also numbers each image resource (/I0, /I1, ...) and becomes /Count
     * of the page tree.
     */
    private int imageCount;
    /**
     * Cached /ColorSpace value shared by all images, null until the first addImage writes it.
     */
    private String colorSpace;
    /**
     * Space-separated page references collected for the page tree's /Kids array.
     */
    private String kids;

    /**
     * Written right after the version line by begin, and counted in byteOffset like all other
     * output.
     */
    private static final byte[] pdfHeader = new byte[]{'%', -1, -1, -1, -1, '\r', '\n'};

    /**
     * Resets the per-document counters and writes the header. The size given here becomes the
     * MediaBox of every page, whatever each image's size.
     */
    public void begin(OutputStream output, int width, int height) throws LException {
        this.output = output;
        this.pageWidth = width;
        this.pageHeight = height;
        this.byteOffset = 0;
        this.objectNumber = 2;
        this.imageCount = 0;
        this.kids = "";
        this.colorSpace = null;

        // Taken while byteOffset is still 0, so the free entry points at offset 0.
        this.writeXrefEntry(0, 'f');
        this.byteOffset += this.writeString("%PDF-" + this.version + "\r\n");
        this.byteOffset += this.writeBytes(pdfHeader);
    }

    /**
     * Embeds the JPEG file unchanged as a DCTDecode image object whose /Length is the file size,
     * then writes the page that shows it. width and height go into the image dictionary and drive
     * the scaling in writePage.
     */
    public void addImage(String file, int width, int height, int scaleMode, int outlineIndex, String title) throws LException {
        File f = new File(file);
        long len = f.length();

        // A missing file also reports length 0, so it fails here as well.
        if (len <= 0L) {
            throw new LErrnoException(Errno.errInval, "empty file: " + file);
        }

        // Must come before the image's xref entry: on the first call it may write ICC objects,
        // which moves byteOffset and objectNumber.
        String colorSpace = this.writeColorSpace(true);
        this.writeXrefEntry(this.objectNumber, 'n');

        int imageObjNum = this.objectNumber;
        this.byteOffset += this.writeString(String.format(
                Locale.US,
                "%d 0 obj\r\n<</Type/XObject/Subtype/Image/Filter/DCTDecode/BitsPerComponent 8/ColorSpace%s/Width %d/Height %d/Length %d>>\r\nstream\r\n",
                new Object[]{imageObjNum, colorSpace, width, height, len}
        ));

        FileInputStream fis = null;

        try {
            fis = new FileInputStream(f);
            byte[] buffer = null;

            // Copies in 1024-byte chunks, never asking for more than remains, so exactly len bytes
            // are copied even if the file has grown.
            for (long remaining = len; remaining > 0L; ) {
                int toRead = 1024;

                if (buffer == null) {
                    buffer = new byte[1024];
                }

                if (remaining <= (long) toRead) {
                    toRead = (int) remaining;
                }

                int read = fis.read(buffer, 0, toRead);

                // Reaching end of file before len bytes means the file shrank after its length was
                // read.
                if (read == -1) {
                    throw new LErrnoException(Errno.errIo, "read error: " + file);
                }

                // The return value is not added here. byteOffset is advanced by len once the loop
                // has copied all of it.
                this.writeRange(buffer, 0, read);

                remaining -= (long) read;
            }
        } catch (Exception e) {
            // Failures from opening or reading are rethrown through LException.wrap, and the
            // finally block still closes the stream.
            throw LException.wrap(e);
        } finally {
            if (fis != null) {
                StreamUtil.closeQuietly(fis);
            }
        }

        this.byteOffset = (int) ((long) this.byteOffset + len);
        this.byteOffset += this.writeString("\r\nendstream\r\nendobj\r\n");
        this.objectNumber++;
        // The image's object number is passed on so the page resources can point at it.
        this.writePage(width, height, scaleMode, outlineIndex, title, true, imageObjNum);
    }

    /**
     * Writes the outline tree, the info and XMP metadata, the catalog, then the page tree as
     * object 1, followed by the xref table and trailer. Returns the total byte count of the
     * document.
     */
    public int finish() throws LException {
        String outlines = this.writeOutlines();
        String[] metadata = this.writeInfo();
        int catalogObjNum = this.objectNumber;
        this.writeXrefEntry(this.objectNumber, 'n');
        // The catalog links the page tree, plus the outline and metadata references when those
        // were written; otherwise they are empty strings.
        this.byteOffset += this.writeString(String.format(
                Locale.US,
                "%d 0 obj\r\n<</Type/Catalog/Pages 1 0 R%s%s>>\r\nendobj\r\n",
                new Object[]{this.objectNumber, outlines, metadata[1]}
        ));
        this.objectNumber++;
        // Object 1 is written last, yet its xref entry still lands in the right slot because
        // entries are indexed by number.
        this.writeXrefEntry(1, 'n');

        this.byteOffset += this.writeString(String.format(
                Locale.US,
                "1 0 obj\r\n<</Type /Pages /Kids [%s] /Count %d>>\r\nendobj\r\n",
                new Object[]{this.kids.trim(), this.imageCount}
        ));

        // startxref must point at the xref keyword, so the offset is taken before that keyword is
        // written.
        int startXref = this.byteOffset;
        // The size is objectNumber, covering objects 0 through objectNumber - 1; for example, 27
        // gives 27 entries. Each entry is the fixed 20 bytes the PDF format requires.
        this.byteOffset += this.writeString(String.format(Locale.US, "xref\r\n0 %d\r\n", new Object[]{this.objectNumber}));

        for (int i = 0; i < this.objectNumber; i++) {
            this.byteOffset += this.writeString((String) this.xrefEntries.get(i));
        }

        // metadata[0] is the /Info reference. The ID is appended when it could be built.
        this.byteOffset += this.writeString(String.format(
                Locale.US,
                "trailer\r\n<</Root %d 0 R/Size %d%s%s>>\r\n",
                new Object[]{catalogObjNum, this.objectNumber, metadata[0], this.buildId()}
        ));
        // The %%%% in the format yields %%, so the file ends with %%EOF.
        this.byteOffset += this.writeString(String.format(Locale.US, "startxref\r\n%d\r\n%%%%EOF\r\n", new Object[]{startXref}));

        return this.byteOffset;
    }

    /**
     * Writes four objects for one page: the page (N), its content stream (N+1), that stream's
     * length (N+2) and its resources (N+3), leaving objectNumber at N+4.
     */
    private void writePage(int imageWidth, int imageHeight, int scaleMode, int outlineIndex, String title, boolean isJpeg, int imageObjNum) throws LException {
        this.writeXrefEntry(this.objectNumber, 'n');
        this.kids = this.kids + this.objectNumber + " 0 R ";
        this.byteOffset += this.writeString(String.format(
                Locale.US,
                "%d 0 obj\r\n<</Type/Page/Parent 1 0 R/MediaBox[0 0 %d %d]/Contents %d 0 R/Resources %d 0 R>>\r\nendobj\r\n",
                new Object[]{this.objectNumber, this.pageWidth, this.pageHeight, this.objectNumber + 1, this.objectNumber + 3}
        ));

        // Outline destinations store the page object number N, not a page index. An out-of-range
        // index or a null title leaves the page out of the outline.
        if (outlineIndex >= 0 && outlineIndex < this.outlines.size() && title != null) {
            ((PdfWriter.Outline) this.outlines.get(outlineIndex)).addDestination(this.objectNumber, title);
        }

        this.writeXrefEntry(++this.objectNumber, 'n');
        double drawWidth = this.pageWidth;
        double drawHeight = this.pageHeight;

        // 1 fills the page (cropping), 2 stretches, anything else fits inside the page
        if (scaleMode == 1) {
            // Here the image is wider than the page in aspect (iw*ph > pw*ih), so fill keeps the
            // full page height and widens. For example, page 600x800 with image 1200x800 gives
            // drawWidth 1200 and x = -300 below, which crops both sides.
            if ((double) imageWidth * drawHeight > drawWidth * (double) imageHeight) {
                drawWidth = (double) imageWidth * drawHeight / (double) imageHeight;
            } else {
                drawHeight = drawWidth * (double) imageHeight / (double) imageWidth;
            }
        } else if (scaleMode != 2) {
            // Fit shrinks the other side instead. The same 1200x800 image on a 600x800 page gives
            // drawHeight 400 and y = 200.
            if ((double) imageWidth * drawHeight > drawWidth * (double) imageHeight) {
                drawHeight = drawWidth * (double) imageHeight / (double) imageWidth;
            } else {
                drawWidth = (double) imageWidth * drawHeight / (double) imageHeight;
            }
        }

        // Centres the drawn box. x or y goes negative when fill overflows the page.
        double x = ((double) this.pageWidth - drawWidth) / 2.0;
        double y = ((double) this.pageHeight - drawHeight) / 2.0;
        // Moves to (x, y), scales the image's unit square to the drawn size and draws image
        // /I<imageCount>. The q and Q operators keep these transforms local to this page.
        String contents = String.format(
                Locale.US,
                "q\r\n1 0 0 1 %.2f %.2f cm\r\n%.2f 0 0 %.2f 0 0 cm\r\n/I%d Do\r\nQ",
                new Object[]{x, y, drawWidth, drawHeight, this.imageCount}
        );
        // /Length points ahead to object N+2, which holds the content length. contents is ASCII,
        // so its character count equals its byte count.
        this.byteOffset += this.writeString(String.format(
                Locale.US,
                "%d 0 obj\r\n<</Length %d 0 R>>stream\r\n%s\r\nendstream\r\nendobj\r\n",
                new Object[]{this.objectNumber, this.objectNumber + 1, contents}
        ));

        this.writeXrefEntry(++this.objectNumber, 'n');
        this.byteOffset += this.writeString(String.format(
                Locale.US,
                "%d 0 obj\r\n%d\r\nendobj\r\n",
                new Object[]{this.objectNumber, contents.length()}
        ));

        this.writeXrefEntry(++this.objectNumber, 'n');
        // The resource name /I<n> must match the name used by the Do operator in the content
        // stream.
        this.byteOffset += this.writeString(String.format(
                Locale.US,
                "%d 0 obj\r\n<</ProcSet[/PDF/%s]/XObject<</I%d %d 0 R>>>>\r\nendobj\r\n",
                new Object[]{this.objectNumber, isJpeg ? "ImageC" : "ImageB", this.imageCount, imageObjNum}
        ));

        // Steps past the resources object so the next page or object gets a fresh number.
        this.objectNumber++;
        this.imageCount++;
    }

    /**
     * Builds the trailer /ID from 16 random UUID bytes and uses the same value for both halves. On
     * failure it returns an empty string, so the trailer simply leaves the ID out.
     */
    private String buildId() {
        try {
            UUID uuid = UUID.randomUUID();
            ByteBuffer buffer = ByteBuffer.allocate(16);
            buffer.putLong(uuid.getMostSignificantBits());
            buffer.putLong(uuid.getLeastSignificantBits());
            String hex = PdfStrings.toHexString(buffer.array());
            return "/ID [" + hex + " " + hex + "]";
        } catch (Exception e) {
            Log2.logException(e);
            return "";
        }
    }

    /**
     * Returns the /ColorSpace value for image dictionaries. The first ICC call fixes the cached
     * value for the whole document: /DeviceRGB when there is no profile or compression fails,
     * otherwise a reference to an ICCBased array (object N) whose profile stream is N+1. The
     * leading space in the reference separates it from the /ColorSpace key, which a name starting
     * with '/' does not need.
     */
    private String writeColorSpace(boolean useIcc) throws LException {
        if (!useIcc) {
            return "/DeviceGray";
        } else {
            if (this.colorSpace == null) {
                byte[] compressed = compress(this.iccProfile);

                if (compressed == null) {
                    this.colorSpace = "/DeviceRGB";
                } else {
                    this.colorSpace = String.format(Locale.US, " %d 0 R", new Object[]{this.objectNumber});
                    this.writeXrefEntry(this.objectNumber, 'n');
                    this.byteOffset += this.writeString(String.format(
                            Locale.US,
                            "%d 0 obj\r\n[/ICCBased %d 0 R]\r\nendobj\r\n",
                            new Object[]{this.objectNumber, this.objectNumber + 1}
                    ));
                    this.writeXrefEntry(++this.objectNumber, 'n');
                    // N 3 declares three colour components. The profile is zlib-deflated, which
                    // FlateDecode reads.
                    this.byteOffset += this.writeString(String.format(
                            Locale.US,
                            "%d 0 obj\r\n<</N 3/Alternate/DeviceRGB/Filter/FlateDecode/Length %d>>\r\nstream\r\n",
                            new Object[]{this.objectNumber, compressed.length}
                    ));
                    this.byteOffset += this.writeBytes(compressed);
                    this.byteOffset += this.writeString("\r\nendstream\r\nendobj\r\n");
                    this.objectNumber++;
                }
            }

            return this.colorSpace;
        }
    }

    /**
     * Deflates data in zlib format, returning null for null input or on any failure.
     */
    private static byte[] compress(byte[] data) {
        if (data == null) {
            return null;
        } else {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DeflaterOutputStream stream = null;

            try {
                try {
                    stream = new DeflaterOutputStream(output);
                    stream.write(data);
                    // Closing finishes the deflater so every compressed byte reaches output before
                    // toByteArray. Clearing stream stops finally from closing it again.
                    stream.close();
                    stream = null;
                    return output.toByteArray();
                } catch (Exception e) {
                    Log2.logException(e);
                }
            } finally {
                if (stream != null) {
                    StreamUtil.closeQuietly(stream);
                }
            }

            return null;
        }
    }

    /**
     * Records an object's start as the current byteOffset, so it must be called before that
     * object's bytes are written. It pads the list up to the slot. Lines hold a 10-digit offset, a
     * 5-digit generation and the type; for example, offset 1234 gives 0000001234 00000 n. The free
     * entry uses generation 65535.
     */
    private void writeXrefEntry(int objectNumber, char type) {
        if (objectNumber >= this.xrefEntries.size()) {
            for (int i = this.xrefEntries.size(); i <= objectNumber; i++) {
                this.xrefEntries.add("");
            }
        }

        if (type == 'f') {
            this.xrefEntries.set(objectNumber, String.format(Locale.US, "%010d 65535 f\r\n", new Object[]{this.byteOffset}));
        } else {
            this.xrefEntries.set(objectNumber, String.format(Locale.US, "%010d 00000 %c\r\n", new Object[]{this.byteOffset, type}));
        }
    }

    /**
     * Encodes as US-ASCII, so any non-ASCII character becomes '?' and the returned byte count
     * equals the string length.
     */
    private int writeString(String value) throws LException {
        return this.writeBytes(value.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Returns data's length for the caller to add to byteOffset. IO errors become LException.
     */
    private int writeBytes(byte[] data) throws LException {
        try {
            this.output.write(data);
            return data.length;
        } catch (IOException e) {
            throw LException.wrap(e);
        }
    }

    private int writeRange(byte[] buffer, int offset, int length) throws LException {
        try {
            this.output.write(buffer, offset, length);
            return length;
        } catch (IOException e) {
            throw LException.wrap(e);
        }
    }

    /**
     * Writes the Info dictionary and, when DocumentInfo returns an XMP packet, a metadata stream.
     * Returns the /Info reference for the trailer at [0] and the /Metadata reference for the
     * catalog at [1], which stays empty without XMP.
     */
    private String[] writeInfo() throws LException {
        String[] result = new String[]{"", ""};
        Calendar now = Calendar.getInstance();
        // The Info string and the XMP packet both get this one instant, with milliseconds cleared.
        now.set(Calendar.MILLISECOND, 0);

        DocumentInfo info;

        // With no creator state set, a null info is passed to both DocumentInfo builders.
        if (this.infoSource != null) {
            info = new DocumentInfo();
            info.restoreState(this.infoSource);
        } else {
            info = null;
        }

        String infoDict = DocumentInfo.buildInfoString(info, now);
        // The header version also goes into the XMP packet.
        byte[] xmp = DocumentInfo.buildXmpPacket(info, this.version, now);
        result[0] = String.format(Locale.US, "/Info %d 0 R", new Object[]{this.objectNumber});
        this.writeXrefEntry(this.objectNumber, 'n');
        this.byteOffset += this.writeString(String.format(Locale.US, "%d 0 obj\r\n<<%s>>\r\nendobj\r\n", new Object[]{this.objectNumber, infoDict}));
        this.objectNumber++;

        if (xmp != null) {
            result[1] = String.format(Locale.US, "/Metadata %d 0 R", new Object[]{this.objectNumber});
            this.writeXrefEntry(this.objectNumber, 'n');
            this.byteOffset += this.writeString(String.format(
                    Locale.US,
                    "%d 0 obj\r\n<</Type/Metadata/Subtype/XML/Length %d>>\r\nstream\r\n",
                    new Object[]{this.objectNumber, xmp.length}
            ));
            this.byteOffset += this.writeBytes(xmp);
            this.byteOffset += this.writeString("\r\nendstream\r\nendobj\r\n");
            this.objectNumber++;
        }

        return result;
    }

    /**
     * Writes a two-level outline. Group 0's pages become top-level items directly under the root,
     * and its own title is never written; each later group with pages becomes a top-level item
     * whose children are its pages. Returns the catalog entries, or an empty string when no group
     * has a page.
     */
    private String writeOutlines() throws LException {
        if (this.outlines.size() <= 0) {
            return "";
        }

        ArrayList nonEmpty = new ArrayList();
        // Group 0 is kept even when empty. writeOutlineItems then writes nothing and returns -1.
        nonEmpty.add((Outline) this.outlines.get(0));
        int totalPages = ((PdfWriter.Outline) this.outlines.get(0)).pageNumbers.size();
        int outlineCount = this.outlines.size();

        for (int i = 1; i < outlineCount; i++) {
            Outline current = (Outline) this.outlines.get(i);
            int pageCount = current.pageNumbers.size();

            if (pageCount > 0) {
                nonEmpty.add(current);
                totalPages += pageCount;
            }
        }

        if (totalPages <= 0) {
            return "";
        }

        // The root's number is reserved first, but the root is written last, once its First, Last
        // and Count are known.
        int rootObjNum = this.objectNumber;
        int firstObjNum = this.objectNumber + 1;
        this.objectNumber = firstObjNum;
        // hasNext links group 0's last item to the next object, which will be the first later
        // group's item.
        int parentObjNum = this.writeOutlineItems((Outline) nonEmpty.get(0), rootObjNum, nonEmpty.size() > 1);
        int nonEmptyCount = nonEmpty.size();

        for (int i = 1; i < nonEmptyCount; i++) {
            Outline current = (Outline) nonEmpty.get(i);
            // Each group item's number is reserved before its children take the numbers after it,
            // so the children are written first.
            int itemObjNum = this.objectNumber;
            int childObjNum = itemObjNum + 1;
            this.objectNumber = childObjNum;
            int lastChild = this.writeOutlineItems(current, itemObjNum, false);
            this.writeXrefEntry(itemObjNum, 'n');
            this.byteOffset += this.writeString(String.format(
                    Locale.US,
                    "%d 0 obj\r\n<</Title %s/Parent %d 0 R",
                    new Object[]{itemObjNum, PdfStrings.toPdfString(current.title), rootObjNum}
            ));

            // parentObjNum holds the previous top-level sibling: group 0's last item or the prior
            // group item. It is -1 when group 0 was empty, which gives no /Prev.
            if (parentObjNum > 0) {
                this.byteOffset += this.writeString(String.format(Locale.US, "/Prev %d 0 R", new Object[]{parentObjNum}));
            }

            // Once the children are written, objectNumber is exactly the number the next group
            // item will take.
            if (i + 1 < nonEmptyCount) {
                this.byteOffset += this.writeString(String.format(Locale.US, "/Next %d 0 R", new Object[]{this.objectNumber}));
            }

            // Count is the number of children. A positive value means the group opens expanded.
            this.byteOffset += this.writeString(String.format(
                    Locale.US,
                    "/First %d 0 R/Last %d 0 R/Count %d",
                    new Object[]{childObjNum, lastChild, lastChild - childObjNum + 1}
            ));
            // The group item jumps to its first page.
            this.byteOffset += this.writeString(String.format(
                    Locale.US,
                    "/Dest [%d 0 R /XYZ null null null]>>\r\nendobj\r\n",
                    new Object[]{current.pageNumbers.get(0)}
            ));
            parentObjNum = itemObjNum;
        }

        // Example: objectNumber 20, group 0 with 2 pages and group 1 with 3 gives root 20, items
        // 21-22, and group item 23 with children 24-26. The root gets First 21, Last 23 and Count
        // 26 - 21 + 1 = 6, which counts every item.
        int lastObjNum = this.objectNumber - 1;
        this.writeXrefEntry(rootObjNum, 'n');
        this.byteOffset += this.writeString(String.format(
                Locale.US,
                "%d 0 obj\r\n<</Type/Outlines/First %d 0 R/Last %d 0 R/Count %d>>\r\nendobj\r\n",
                new Object[]{rootObjNum, firstObjNum, parentObjNum, lastObjNum - firstObjNum + 1}
        ));
        nonEmpty.clear();
        // The groups are used up here, so setOutlines must be called again before another
        // document.
        this.outlines.clear();

        // PageMode/UseOutlines asks viewers to show the outline panel when the file opens.
        return String.format(Locale.US, "/Outlines %d 0 R/PageMode/UseOutlines", new Object[]{rootObjNum});
    }

    /**
     * Writes one item per page destination, numbered consecutively from objectNumber under the
     * parent rootObjNum and chained by /Prev and /Next. hasNext adds a /Next to the last item too.
     * Returns the last item's number, or -1 when the outline has no pages.
     */
    private int writeOutlineItems(Outline outline, int rootObjNum, boolean hasNext) throws LException {
        int pageCount = outline.pageNumbers.size();

        if (pageCount <= 0) {
            return -1;
        } else {
            for (int i = 0; i < pageCount; i++) {
                this.writeXrefEntry(this.objectNumber, 'n');
                this.byteOffset += this.writeString(String.format(
                        Locale.US,
                        "%d 0 obj\r\n<</Title %s/Parent %d 0 R",
                        new Object[]{this.objectNumber, PdfStrings.toPdfString((String) outline.titles.get(i)), rootObjNum}
                ));

                if (i > 0) {
                    this.byteOffset += this.writeString(String.format(Locale.US, "/Prev %d 0 R", new Object[]{this.objectNumber - 1}));
                }

                if (i + 1 < pageCount || hasNext) {
                    this.byteOffset += this.writeString(String.format(Locale.US, "/Next %d 0 R", new Object[]{this.objectNumber + 1}));
                }

                this.byteOffset += this.writeString(String.format(
                        Locale.US,
                        "/Dest [%d 0 R /XYZ null null null]>>\r\nendobj\r\n",
                        new Object[]{outline.pageNumbers.get(i)}
                ));
                this.objectNumber++;
            }

            return this.objectNumber - 1;
        }
    }

    /**
     * Picks the ICC profile bytes and the PDF version for apiLevel; the version steps up as the
     * rendering intent value crosses the thresholds below. Call it before begin, which writes the
     * version.
     */
    public void setApiLevel(int apiLevel) {
        this.iccProfile = IccProfile.profileBytes(apiLevel);
        int renderingIntent = IccProfile.renderingIntentOf(apiLevel);

        if (renderingIntent < 1024) {
            this.version = "1.4";
        } else if (renderingIntent < 1040) {
            this.version = "1.5";
        } else if (renderingIntent < 1056) {
            this.version = "1.6";
        } else {
            this.version = "1.7";
        }
    }

    /**
     * Stores encoded DocumentInfo state, which is decoded only when finish writes the Info
     * dictionary.
     */
    public void setCreator(String encoded) {
        this.infoSource = encoded;
    }

    /**
     * Replaces the outline groups with one empty group per title, in order. Call it before
     * addImage so pages can be attached by index.
     */
    public void setOutlines(List entries) {
        this.outlines.clear();
        int count = entries.size();

        for (int i = 0; i < count; i++) {
            String title = (String) entries.get(i);
            this.outlines.add(new Outline(title));
        }
    }

    /**
     * Holds two parallel lists filled together by addDestination: pageNumbers has page object
     * numbers, and titles has each item's title.
     */
    private static class Outline {
        public ArrayList pageNumbers;
        public ArrayList titles;
        public String title;

        public Outline(String title) {
            this.title = title;
            this.pageNumbers = new ArrayList();
            this.titles = new ArrayList();
        }

        public void addDestination(int pageNumber, String title) {
            this.pageNumbers.add(pageNumber);
            this.titles.add(title);
        }
    }
}
