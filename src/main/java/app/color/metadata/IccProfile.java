/*
 * Holds one image's color-profile metadata in one of three forms: full ICC profile bytes, an sRGB
 * rendering-intent chunk with optional gamma and chromaticity data, or an NCLX color description,
 * plus a tag naming the form. Static helpers map the integer profile types 1..3 to slots 0..2 of
 * IccProfileTable for names, bytes, compressed bytes and rendering intents, with 0 meaning none.
 * Each setter resets the fields it doesn't take. toText renders the first form present, in the
 * order ICC bytes, sRGB intent, NCLX.
 */
package app.color.metadata;

import android.content.Context;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import lib.image.bitmap.LBitmapCodec;
import log.Log2;
import app.storage.ByteUtils;
import app.storage.Formats;

// Profile types: 0 = none, 1 = sRGB, 2 = sRGB.SKIA, 3 = sRGB.C2
public class IccProfile {
  private static final byte[] SRGB_TAG = {'s', 'R', 'G', 'B'};
  private static final byte[] UNKNOWN_TAG = {'U', 'N', 'K', 'N', 'O', 'W', 'N'};
  private static final byte[] ICC_PROFILE_TAG = {'I', 'C', 'C', '_', 'P', 'R', 'O', 'F', 'I',
      'L', 'E'};
  /**
   * Evaluated once when the class loads; forFormat uses it to give WebP images an empty profile
   * only on API level 29 (Q) or later.
   */
  private static final boolean ANDROID_Q_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

  // Full ICC profile data
  private byte[] iccProfile;
  // sRGB rendering intent (first byte)
  private byte[] srgbIntent;
  // sRGB Chromaticity / Primaries Data
  private byte[] gamma;
  // sRGB Transfer Function Curve
  private byte[] chromaticities;
  // [2b:primaries] [2b:transfer] [2b:matrix] [1b:fullRange in high bit]
  private byte[] nclx;
  // Profile kind tag
  private byte[] tag;

  /**
   * Takes a table index (0..2), not a profile type; callers map type 1..3 to index 0..2. It fills
   * gAMA and cHRM data from the table as well as the profile bytes.
   */
  private IccProfile(int type) {
    tag = SRGB_TAG;
    // A slot outside 0..2 throws ArrayIndexOutOfBoundsException; forFormat only ever passes 0, 1
    // or 2.
    iccProfile = IccProfileTable.profiles[type];
    srgbIntent = null;
    gamma = IccProfileTable.gamma;
    chromaticities = IccProfileTable.chromaticities;
    nclx = null;
  }

  /**
   * Same state clear() produces: UNKNOWN tag and every data field null, so isEmpty() is true.
   */
  public IccProfile() {
    tag = UNKNOWN_TAG;
    iccProfile = null;
    srgbIntent = null;
    gamma = null;
    chromaticities = null;
    nclx = null;
  }

  // =======================================================================
  // Factory Methods
  // =======================================================================

  public static IccProfile forFormat(int type, LBitmapCodec.ImageFormat format) {
    // Types 1..3 shift down by one to a table slot, so type 2 builds from slot 1 with the sRGB tag
    // and the table's gamma and chromaticity data. Any other type, 0 included, gives null, except
    // for WebP on Q or later, where an empty profile is returned.
    if (type == 1) {
      return new IccProfile(0);
    } else if (type == 2) {
      return new IccProfile(1);
    } else if (type == 3) {
      return new IccProfile(2);
    } else if (format == LBitmapCodec.ImageFormat.WEBP && ANDROID_Q_OR_LATER) {
      // WebP on Android Q or later: empty profile of unknown type
      return new IccProfile();
    }

    return null;
  }

  public static byte[] profileBytes(int type) {
    // Returns the table's own array for slot type-1, so writing to it changes what every later
    // call sees; types outside 1..3 give null.
    int idx = 0;
    switch (type) {
      case 1:
        idx = 0;
        break;
      case 2:
        idx = 1;
        break;
      case 3:
        idx = 2;
        break;
      default:
        return null;
    }
    return IccProfileTable.profiles[idx];
  }

  public static String describe(int type, boolean withSize) {
    int idx = 0;
    switch (type) {
      case 1:
        idx = 0;
        break;
      case 2:
        idx = 1;
        break;
      case 3:
        idx = 2;
        break;
      default:
        return "None";
    }
    // Types outside 1..3 already returned "None"; with withSize the profile's byte length,
    // formatted by Formats.formatNumber, follows " - Size: ".
    String name = IccProfileTable.names[idx];
    if (!withSize) {
      return name;
    }
    return name + " - Size: " + Formats.formatNumber(IccProfileTable.profiles[idx].length);
  }

  /**
   * Inverse of nameOf for the three known names, matched case-sensitively; any other string, null
   * or nameOf(0)'s empty string gives 0, so the two round-trip for 0..3.
   */
  public static int typeFromName(String name) {
    if ("sRGB".equals(name)) {
      return 1;
    } else if ("sRGB.SKIA".equals(name)) {
      return 2;
    } else if ("sRGB.C2".equals(name)) {
      return 3;
    }
    return 0;
  }

  /**
   * Builds a fresh array on each call, with 0 (none) listed before the three table types, so
   * callers may change it.
   */
  public static int[] allTypes() {
    return new int[]{
        0,
        1,
        2,
        3
    };
  }

  /**
   * Reads two bytes big-endian; masking with 0xFF stops sign extension, so bytes 0x01, 0xFF give
   * 511 rather than a negative value.
   */
  private static int readUint16(byte[] data, int offset) {
    return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
  }

  /**
   * Reads four bytes big-endian into a signed int, so a first byte of 0x80 or above gives a
   * negative result, which fails toText's declared-size check.
   */
  private static int readInt32(byte[] data, int offset) {
    return ((data[offset] & 0xFF) << 24)
        | ((data[offset + 1] & 0xFF) << 16)
        | ((data[offset + 2] & 0xFF) << 8)
        | (data[offset + 3] & 0xFF);
  }

  /**
   * Compresses the table bytes for types 1..3 with ByteCompressor; other types give null without
   * calling it.
   */
  public static byte[] encodedProfile(int type) {
    byte[] bytes = profileBytes(type);
    if (bytes != null) {
      return ByteCompressor.compress(bytes);
    }
    return null;
  }

  /**
   * Returns "" rather than null for 0 or any unknown type.
   */
  public static String nameOf(int type) {
    if (type == 1) {
      return "sRGB";
    } else if (type == 2) {
      return "sRGB.SKIA";
    } else {
      if (type == 3) {
        return "sRGB.C2";
      }
    }
    return "";
  }

  /**
   * Reads the table's intent for slot type-1; types outside 1..3 give 0.
   */
  public static int renderingIntentOf(int type) {
    int idx = 0;
    switch (type) {
      case 1:
        idx = 0;
        break;
      case 2:
        idx = 1;
        break;
      case 3:
        idx = 2;
        break;
      default:
        return 0;
    }
    return IccProfileTable.renderingIntents[idx];
  }

  // =======================================================================
  // Getters
  // =======================================================================

  public byte[] getIccProfile() {
    return iccProfile;
  }

  public byte[] getTag() {
    // An empty tag array is never returned; the ICC_PROFILE tag stands in for it.
    return (tag.length > 0) ? tag : ICC_PROFILE_TAG;
  }

  public byte[] getChromaticities() {
    return chromaticities;
  }

  public byte[] getGamma() {
    return gamma;
  }

  public byte[] getSrgbIntent() {
    return srgbIntent;
  }

  /**
   * Renders only the first form present, in the order ICC bytes, sRGB intent, NCLX, and returns ""
   * when none is set; the context argument is not read.
   */
  public String toText(Context context) {
    if (iccProfile != null) {
      StringBuilder sb = new StringBuilder();
      try {
        int len = iccProfile.length;
        // Parses only when the buffer holds the full 128-byte ICC header, the declared size at
        // offset 0 is at least the buffer length and bytes 36..39 spell "acsp"; otherwise the
        // empty builder is returned.
        if ((len >= 128) && (readInt32(iccProfile, 0) >= len) && (iccProfile[36] == 'a')
            && (iccProfile[37] == 'c')
            && (iccProfile[38] == 's') && (iccProfile[39] == 'p')) {

          int start;
          int end;
          int end4;
          start = 8;
          // Version word at offset 8: byte 8 is the major number, the high nibble of byte 9 the
          // next part, and its low nibble, held in minor, shows only when nonzero, so 0x02 0x41
          // gives "2.4.1" and 0x04 0x30 gives "4.3".
          int version = readInt32(iccProfile, start);
          int minor = (version >> 16) & 0x0F;
          sb.append("Version: ");
          sb.append((version >> 24) & 0xFF).append('.').append((version >> 20) & 0x0F);
          if (minor > 0) {
            sb.append('.').append(minor);
          }
          sb.append('\n');

          try {
            // Four ASCII bytes at offset 4, trimmed so a space-padded code prints without trailing
            // blanks.
            String cmm = new String(iccProfile, 4, 4, StandardCharsets.US_ASCII);
            sb.append("CMM: ").append(cmm.trim()).append('\n');
          } catch (Exception e) {
            Log2.error(e);
          }

          String device = null;

          try {
            // Device class signature at offset 12; codes not in the list below become null and the
            // Device line is left out.
            device = new String(iccProfile, 12, 4, StandardCharsets.US_ASCII);
          } catch (Exception e) {
            Log2.error(e);
          }

          if (device != null) {
            if ("scnr".equals(device)) {
              device = "Input";
            } else if ("mntr".equals(device)) {
              device = "Display";
            } else if ("prtr".equals(device)) {
              device = "Output";
            } else if ("link".equals(device)) {
              device = "DeviceLink";
            } else if ("spac".equals(device)) {
              device = "ColorSpace";
            } else if ("abst".equals(device)) {
              device = "Abstract";
            } else if ("nmcl".equals(device)) {
              device = "NamedColor";
            } else {
              device = null;
            }
          }

          if (device != null) {
            sb.append("Device: ").append(device).append('\n');
          }

          try {
            // Color-space signature at offset 16, printed untrimmed.
            String space = new String(iccProfile, 16, 4, StandardCharsets.US_ASCII);
            sb.append("ColorSpace: ").append(space).append('\n');
          } catch (Exception e) {
            Log2.error(e);
          }

          // Six big-endian 16-bit fields at offsets 24..35 give the creation time; Locale.US keeps
          // the digits ASCII whatever the device locale.
          int year = readUint16(iccProfile, 24);
          int month = readUint16(iccProfile, 26);
          int day = readUint16(iccProfile, 28);
          int hour = readUint16(iccProfile, 30);
          int minute = readUint16(iccProfile, 32);
          int second = readUint16(iccProfile, 34);

          sb.append("Created: ");
          sb.append(String.format(Locale.US,
              "%04d-%02d-%02d %02d:%02d:%02d UTC", year, month, day, hour, minute, second));
          sb.append('\n');

          // The platform line appears only when all four bytes at offsets 40..43 are nonzero; a
          // listed code is replaced by a readable name and any other code prints as its four ASCII
          // characters.
          if ((iccProfile[40] != 0) && (iccProfile[41] != 0) && (iccProfile[42] != 0)
              && (iccProfile[43]
              != 0)) {

            try {
              String platform = new String(iccProfile, 40, 4, StandardCharsets.US_ASCII);
              if ("APPL".equals(platform)) {
                platform = "Apple Computer, Inc.";
              } else if ("MSFT".equals(platform)) {
                platform = "Microsoft Corporation";
              } else if ("SGI ".equals(platform)) {
                platform = "Silicon Graphics, Inc.";
              } else if ("SUNW".equals(platform)) {
                platform = "Sun Microsystems, Inc.";
              } else if ("TGNT".equals(platform)) {
                platform = "Taligent, Inc.";
              }
              sb.append("PrimaryPlatform: ").append(platform).append('\n');
            } catch (Exception e3) {
              Log2.error(e3);
            }
          }

          sb.append("Intent: ");
          // Rendering intent at offset 64; values 0..3 have names and anything else prints
          // "Unknown".
          int intent = readInt32(iccProfile, 64);
          if (intent == 0) {
            sb.append("Perceptual");
          } else if (intent == 1) {
            sb.append("Relative");
          } else if (intent == 2) {
            sb.append("Saturation");
          } else if (intent == 3) {
            sb.append("Absolute");
          } else {
            sb.append("Unknown");
          }
          sb.append('\n');

          try {
            // Finds the first nonzero byte of the 16-byte profile ID at offset 84; an all-zero ID
            // leaves end4 at 16 and the line is skipped.
            for (end4 = 0; (end4 < 16) && (iccProfile[end4 + 84] == 0); ++end4) {
            }
            if (end4 < 16) {
              String pid = ByteUtils.toHex(iccProfile, 84, 16);
              sb.append("ProfileID: ").append(pid).append('\n');
            }
          } catch (Exception e) {
            Log2.error(e);
          }

          // The tag table needs at least its 4-byte count at offset 128; shorter profiles also
          // skip the Size line.
          if (len >= 132) {
            // Each entry after the count is 12 bytes: a signature, then big-endian offset and size
            // of the tag data. Only the four signatures in sig are read and sig[k] fills
            // values[k], so sig, keys and values must stay in the same order.
            int tag_count = readInt32(iccProfile, 128);
            byte[][] sig = {{'d', 'e', 's', 'c'}, {'d', 'm', 'n', 'd'}, {'d', 'm', 'd', 'd'},
                {'c', 'p', 'r', 't'}};
            String[] keys = {"Description", "Manufacturer", "Model", "Copyright"};
            String[] values = new String[4];
            start = 132;
            for (int i = 0; i < tag_count; i++) {
              end = start + 12;
              // Stops at the first entry that would run past the buffer, which also bounds a huge
              // tag_count.
              if (end > len) {
                break;
              }
              int found_t = -1;
              for (int k = 0; k < 4; k++) {
                if ((iccProfile[start] != sig[k][0]) || (iccProfile[start + 1] != sig[k][1])
                    || (iccProfile[start + 2] != sig[k][2]) || (iccProfile[start + 3]
                    != sig[k][3])) {
                  continue;
                }
                found_t = k;
                break;
              }
              if (found_t >= 0) {
                int t_off = readInt32(iccProfile, start + 4);
                int t_sz = readInt32(iccProfile, start + 8);
                // The tag data must lie inside the buffer and hold at least its 4-byte type
                // signature before that type is checked.
                if ((t_off > 0) && (t_sz >= 4) && (t_off + t_sz <= len)) {
                  if ((iccProfile[t_off] == 'd') && (iccProfile[t_off + 1] == 'e') && (iccProfile[t_off
                      + 2] == 's')
                      && (iccProfile[t_off + 3] == 'c')) {
                    if (t_sz > 12) {
                      // desc data: a count at t_off+8 that includes the terminating null, then
                      // ASCII text at t_off+12; ln - 1 drops the null, so ln = 6 reads 5
                      // characters.
                      int ln = readInt32(iccProfile, t_off + 8);
                      if ((ln > 1) && (ln + 12 <= t_sz)) {
                        try {
                          values[found_t] =
                              new String(iccProfile, t_off + 12, ln - 1, StandardCharsets.US_ASCII);
                        } catch (Exception e3) {
                          Log2.error(e3);
                        }
                      }
                    }
                  } else if ((iccProfile[t_off] == 't') && (iccProfile[t_off + 1] == 'e') && (iccProfile[t_off
                      + 2] == 'x')
                      && (iccProfile[t_off + 3]
                      == 't')) {
                    if (t_sz > 8) {
                      // text data: ASCII from t_off+8 to the tag's end minus its final null byte,
                      // so t_sz = 20 gives ln = 12 and reads 11 characters.
                      int ln = t_sz - 8;
                      if (ln > 1) {
                        try {
                          values[found_t] =
                              new String(iccProfile, t_off + 8, ln - 1, StandardCharsets.US_ASCII);
                        } catch (Exception e3) {
                          Log2.error(e3);
                        }
                      }
                    }
                  } else if ((iccProfile[t_off] == 'm') && (iccProfile[t_off + 1] == 'l') && (iccProfile[t_off
                      + 2] == 'u')
                      && (iccProfile[t_off + 3]
                      == 'c')) {
                    if (t_sz >= 16) {
                      // mluc data: record count at t_off+8, record size at t_off+12, records from
                      // t_off+16; each record starts with a language code, then the string's
                      // length and its offset from t_off.
                      int count = readInt32(iccProfile, t_off + 8);
                      int rlen = readInt32(iccProfile, t_off + 12);
                      if ((count > 0) && (rlen >= 12)) {
                        int rs = t_off + 16;
                        for (int j = 0; j < count; j++) {
                          int rn = rs + rlen;
                          if (rn > len) {
                            break;
                          }
                          // Only records whose language starts with "en" are used; the first whose
                          // UTF-16BE text fits in the buffer ends the search, while one that
                          // doesn't fit lets the loop go on.
                          if ((iccProfile[rs] == 'e') && (iccProfile[rs + 1] == 'n')) {
                            int vln = readInt32(iccProfile, rs + 4);
                            int voff = readInt32(iccProfile, rs + 8);
                            if ((voff > 0) && (vln > 0)) {
                              int abs = t_off + voff;
                              if (abs + vln <= len) {
                                try {
                                  values[found_t] =
                                      new String(iccProfile, abs, vln, StandardCharsets.UTF_16BE);
                                } catch (Exception e3) {
                                  Log2.error(e3);
                                }
                                break;
                              }
                            }
                          }
                          rs = rn;
                        }
                      }
                    }
                  }
                }
              }
              start = end;
            }
            // Values print trimmed in the fixed keys order, not tag-table order; when two entries
            // share a signature, the later one's value is shown.
            for (int i = 0; i < 4; i++) {
              if (values[i] != null) {
                sb.append(keys[i]).append(": ").append(values[i].trim()).append('\n');
              }
            }
            sb.append("Size: ");
            sb.append(Formats.formatSize(len)).append(" / ").append(Formats.formatNumber(len));
            sb.append('\n');
          }
        }
      } catch (Exception e3) {
        // A runtime error from a malformed profile is logged and the text built so far is
        // returned.
        Log2.error(e3);
      }
      return sb.toString();
    }

    if (srgbIntent != null) {
      StringBuilder sb = new StringBuilder();
      sb.append("sRGB");
      // An empty intent array prints just "sRGB"; otherwise only its first byte is read, with the
      // same 0..3 names as the ICC branch.
      if (srgbIntent.length > 0) {
        sb.append(" - Intent: ");
        byte intent = srgbIntent[0];
        if (intent == 0) {
          sb.append("Perceptual");
        } else if (intent == 1) {
          sb.append("Relative");
        } else if (intent == 2) {
          sb.append("Saturation");
        } else if (intent == 3) {
          sb.append("Absolute");
        } else {
          sb.append("Unknown");
        }
      }
      sb.append('\n');
      return sb.toString();
    }

    if (nclx != null) {
      StringBuilder sb = new StringBuilder();
      // Needs seven bytes: three big-endian 16-bit codes, then a byte whose top bit is the
      // full-range flag; a shorter array yields "". For 00 01 00 0D 00 06 80 the lines show
      // primaries 1, transfer 13, matrix 6 and full range 1.
      if (nclx.length >= 7) {
        sb.append("[NCLX]\n");
        sb.append("\tColor Primaries: ").append(readUint16(nclx, 0)).append('\n');
        sb.append("\tTransfer Characteristics: ").append(readUint16(nclx, 2)).append('\n');
        sb.append("\tMatrix Coefficients: ").append(readUint16(nclx, 4)).append('\n');
        sb.append("\tFull Range: ").append((nclx[6] & 0x80) != 0 ? "1" : "0").append('\n');
      }
      return sb.toString();
    }

    return "";
  }

  /**
   * Profiles from the private constructor are not empty when the table supplies gAMA and cHRM data.
   */
  public boolean isEmpty() {
    // The tag is not checked, so only the five data fields decide; the WebP profile from forFormat
    // is empty.
    return (iccProfile == null) && (srgbIntent == null) && (gamma == null) && (chromaticities == null)
        && (nclx == null);
  }

  // =======================================================================
  // Setters
  // =======================================================================

  public void setIccProfile(byte[] data) {
    // Passing null leaves the same state as clear().
    tag = (data != null) ? ICC_PROFILE_TAG : UNKNOWN_TAG;
    iccProfile = data;
    srgbIntent = null;
    gamma = null;
    chromaticities = null;
    nclx = null;
  }

  public void setNclx(byte[] data) {
    // The tag stays UNKNOWN even with data, so getTag can't tell an NCLX profile from an empty
    // one; isEmpty and toText can.
    this.tag = UNKNOWN_TAG;
    this.iccProfile = null;
    this.srgbIntent = null;
    this.gamma = null;
    this.chromaticities = null;
    this.nclx = data;
  }

  /**
   * The tag follows the first form present: with ICC data the caller's tag unless it is null or
   * empty (then ICC_PROFILE), without data but with srgb the sRGB tag, otherwise UNKNOWN. Gamma
   * and chromaticities are stored whichever form wins, and NCLX is always cleared.
   */
  public void setAll(byte[] tag, byte[] data, byte[] srgb, byte[] gamma, byte[] chromaticities) {
    if (data != null) {
      this.tag = (tag != null && tag.length > 0) ? tag : ICC_PROFILE_TAG;
    } else if (srgb != null) {
      this.tag = SRGB_TAG;
    } else {
      this.tag = UNKNOWN_TAG;
    }
    this.iccProfile = data;
    this.srgbIntent = srgb;
    this.gamma = gamma;
    this.chromaticities = chromaticities;
    this.nclx = null;
  }

  public void clear() {
    this.tag = UNKNOWN_TAG;
    this.iccProfile = null;
    this.srgbIntent = null;
    this.gamma = null;
    this.chromaticities = null;
    this.nclx = null;
  }
}
