/*
 * Orders byte arrays shorter first; arrays of equal length compare by their first differing byte,
 * read as signed, so 0x80 sorts before 0x01.
 */
package bytes;

import java.util.Comparator;

public final class ByteArrayComparator implements Comparator<byte[]> {

  @Override
  public final int compare(byte[] left, byte[] right) {
    if (left.length != right.length) {
      return left.length - right.length;
    } else {
      for (int i = 0; i < left.length; i++) {
        if (left[i] != right[i]) {
          return left[i] - right[i];
        }
      }
      return 0;
    }
  }

}
