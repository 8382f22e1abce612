/**
 * Converts between single Windows-1252 bytes and Unicode chars. Bytes 0-127 and 160-255 keep their
 * value. Bytes 128-159 go through explicit cases or small offset ranges: byte 150 becomes 150 +
 * 8061 = 8211, and byte 132 becomes 132 + 8090 = 8222. isEncodable accepts the plain ranges plus
 * the chars these cases produce. toCp1252Byte reverses the cases by subtracting the same offsets.
 * Bytes 129, 141, 143, 144 and 157 pass through unchanged, and chars above 255 without a mapping
 * are truncated to their low byte.
 */
public class Windows1252Codec {
   public static char toChar(byte data) {
      char c = (char)(data & 255);
      if(data >= 0 && data <= 127) {
         return (char)data;
      } else if(c == 156) {
         return 339;
      } else if(c == 140) {
         return 338;
      } else if(c == 154) {
         return 353;
      } else if(c == 138) {
         return 352;
      } else if(c == 159) {
         return 376;
      } else if(c == 158) {
         return 382;
      } else if(c == 142) {
         return 381;
      } else if(c == 131) {
         return 402;
      } else if(c == 136) {
         return 710;
      } else if(c == 152) {
         return 732;
      } else if(c >= 150 && c <= 151) {
         return (char)(c + 8061);
      } else if(c >= 145 && c <= 146) {
         return (char)(c + 8071);
      } else if(c >= 147 && c <= 148) {
         return (char)(c + 8073);
      } else if(c == 149) {
         return 8226;
      } else if(c == 130) {
         return 8218;
      } else if(c != 132 && (c < 134 || c > 135)) {
         if(c == 155) {
            return 8250;
         } else if(c == 133) {
            return 8230;
         } else if(c == 137) {
            return 8240;
         } else if(c == 139) {
            return 8249;
         } else if(c == 128) {
            return 8364;
         } else {
            return c == 153?8482:c;
         }
      } else {
         return (char)(c + 8090);
      }
   }

   public static boolean isEncodable(char data) {
      return data > 255?(data >= 338 && data <= 339 || data >= 352 && data <= 353 || data == 376 || data >= 381 && data <= 382 || data == 402 || data == 710 || data == 732 || data >= 8211 && data <= 8212 || data >= 8216 && data <= 8218 || data >= 8220 && data <= 8222 || data >= 8224 && data <= 8226 || data == 8230 || data == 8240 || data >= 8249 && data <= 8250 || data == 8364 || data == 8482):(data >= 0 && data <= 127 || data >= 160 && data <= 255);
   }

   public static byte toCp1252Byte(char data) {
      if(data > 255) {
         if(data == 8482) {
            data = 153;
         } else if(data == 8364) {
            data = 128;
         } else if(data == 8249) {
            data = 139;
         } else if(data == 8240) {
            data = 137;
         } else if(data == 8230) {
            data = 133;
         } else if(data == 8250) {
            data = 155;
         } else if(((data & 1) == 1 || data < 8222 || data > 8224) && data != 8225) {
            if(data == 8218) {
               data = 130;
            } else if(data == 8226) {
               data = 149;
            } else if(data >= 8220 && data <= 8221) {
               data -= 8073;
            } else if(data >= 8216 && data <= 8217) {
               data -= 8071;
            } else if(data >= 8211 && data <= 8212) {
               data -= 8061;
            } else if(data == 732) {
               data = 152;
            } else if(data == 710) {
               data = 136;
            } else if(data == 402) {
               data = 131;
            } else if(data == 381) {
               data = 142;
            } else if(data == 382) {
               data = 158;
            } else if(data == 376) {
               data = 159;
            } else if(data == 352) {
               data = 138;
            } else if(data == 353) {
               data = 154;
            } else if(data == 338) {
               data = 140;
            } else if(data == 339) {
               data = 156;
            }
         } else {
            data -= 8090;
         }
      }

      return (byte)data;
   }
}
