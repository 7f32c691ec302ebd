package unnamed;

/**
 * Decodes the Huffman-coded literal/length and distance symbols of one deflate block into the
 * sliding window. All progress is kept in fields, so a call may stop when input or output runs out
 * and the next call resumes in the same mode. Modes: 0 start, 1 literal/length code, 2 length
 * extra bits, 3 distance code, 4 distance extra bits, 5 copy, 6 literal, 7 end-of-block flush, 8
 * done, 9 error.
 */
public final class InflateCodes {
  /**
   * inflate_mask[n] keeps the low n bits, for n from 0 to 16; for example inflate_mask[5] = 0x1f.
   * An index above 16 throws.
   */
  private static final int[] inflate_mask;

  static {
    inflate_mask = new int[] {0x00000000, 0x00000001, 0x00000003,
        0x00000007, 0x0000000f, 0x0000001f, 0x0000003f, 0x0000007f,
        0x000000ff, 0x000001ff, 0x000003ff, 0x000007ff, 0x00000fff,
        0x00001fff, 0x00003fff, 0x00007fff, 0x0000ffff};
  }

  private static final int Z_OK = 0;
  private static final int Z_STREAM_END = 1;
  private static final int Z_STREAM_ERROR = -2;
  private static final int Z_DATA_ERROR = -3;

  public int mode; // current inflate_codes mode

  // mode dependent information
  public int len;

  public int[] tree; // pointer into tree
  public int tree_index = 0;
  public int need; // bits needed

  public int lit;

  public int get; // bits to get for extra
  public int dist; // distance back to copy from

  public byte lbits; // ltree bits decoded per branch
  public byte dbits; // dtree bits decoder per branch
  public int[] ltree; // literal/length/eob tree
  public int ltree_index; // literal/length/eob tree
  public int[] dtree; // distance tree
  public int dtree_index; // distance tree

  @SuppressWarnings("fallthrough")
  public int inflate(InflateWindow w, ZStream z, int r) {
    int j; // temporary storage
    int tindex; // temporary pointer
    int e; // extra bits or operation
    int b; // bit buffer
    int k; // bits in bit buffer
    int p; // input data pointer
    int n; // bytes available there
    int q; // output window write pointer
    int m; // bytes to end of window
    // or read pointer
    int f; // pointer to copy strings from

    // copy input/output information to locals
    p = z.nextInIndex;
    n = z.availIn;
    b = w.bitBuffer;
    k = w.bitCount;
    q = w.writePos;
    // Writable bytes: if the write pointer is behind the read pointer, space ends one byte before
    // it, so equal pointers always mean empty. Otherwise space runs to the window end. E.g. q=10,
    // readPos=40 gives 29.
    m = q < w.readPos ? w.readPos - q - 1 : w.end - q;

    // process input and output based on current state
    while (true)
      switch (mode) {
        // start: use the fast decoder while there is enough input and output
        case 0:
          // The fast loop reads input and writes output without per-byte checks. It is entered
          // only when a full 258-byte match fits and at least 10 input bytes remain.
          if (m >= 258 && n >= 10) {

            // inflate_fast works on the stream and window fields, so locals are stored before the
            // call and reloaded after it.
            w.bitBuffer = b;
            w.bitCount = k;
            z.availIn = n;
            z.totalIn += p - z.nextInIndex;
            z.nextInIndex = p;
            w.writePos = q;

            r = inflate_fast(lbits, dbits, ltree, ltree_index, dtree,
                dtree_index, w, z);

            p = z.nextInIndex;
            n = z.availIn;
            b = w.bitBuffer;
            k = w.bitCount;
            q = w.writePos;
            m = q < w.readPos ? w.readPos - q - 1 : w.end - q;

            if (r != Z_OK) {
              // Z_STREAM_END from the fast loop means an end-of-block code, which still needs the
              // flush in mode 7. Any other non-OK result is a data error. The break re-enters the
              // switch in the new mode.
              mode = r == Z_STREAM_END ? 7 : 9;
              break;
            }
          }
          need = lbits;
          tree = ltree;
          tree_index = ltree_index;

          mode = 1;
        case 1: // i: decoding literal/length code
          j = need;

          // Pulls whole bytes until j bits are buffered. If input runs dry, state is saved and the
          // method returns through flush, so the next call resumes here. r becomes Z_OK once a
          // byte is taken, which reports progress.
          while (k < j) {
            if (n != 0)
              r = Z_OK;
            else {

              w.bitBuffer = b;
              w.bitCount = k;
              z.availIn = n;
              z.totalIn += p - z.nextInIndex;
              z.nextInIndex = p;
              w.writePos = q;
              return w.flush(z, r);
            }
            n--;
            // New bytes go above the bits already held, because deflate packs bits
            // least-significant first.
            b |= (z.nextIn[p++] & 0xff) << k;
            k += 8;
          }

          // Each table entry is three ints: operation/extra bits, code length, base value. E.g.
          // tree_index 0 with low bits 0x105 selects entries 783 to 785.
          tindex = (tree_index + (b & inflate_mask[j])) * 3;

          // Only the bits of this code are dropped, not all j peeked bits. The rest belong to the
          // next field.
          b >>>= (tree[tindex + 1]);
          k -= (tree[tindex + 1]);

          // e == 0 is a literal. Bit 16 means a base value with e & 15 extra bits. Bit 64 clear
          // means a subtable indexed by e more bits. Bit 32 means end of block. Anything else is
          // invalid.
          e = tree[tindex];

          if (e == 0) { // literal
            lit = tree[tindex + 2];
            mode = 6;
            break;
          }
          if ((e & 16) != 0) { // length
            get = e & 15;
            len = tree[tindex + 2];
            mode = 2;
            break;
          }
          if ((e & 64) == 0) { // next table
            need = e;
            // The subtable offset is relative to the current entry's index.
            tree_index = tindex / 3 + tree[tindex + 2];
            break;
          }
          if ((e & 32) != 0) { // end of block
            mode = 7;
            break;
          }
          mode = 9;
          z.msg = "invalid literal/length code";
          r = Z_DATA_ERROR;

          w.bitBuffer = b;
          w.bitCount = k;
          z.availIn = n;
          z.totalIn += p - z.nextInIndex;
          z.nextInIndex = p;
          w.writePos = q;
          return w.flush(z, r);

        case 2: // i: getting length extra (have base)
          j = get;

          while (k < j) {
            if (n != 0)
              r = Z_OK;
            else {

              w.bitBuffer = b;
              w.bitCount = k;
              z.availIn = n;
              z.totalIn += p - z.nextInIndex;
              z.nextInIndex = p;
              w.writePos = q;
              return w.flush(z, r);
            }
            n--;
            b |= (z.nextIn[p++] & 0xff) << k;
            k += 8;
          }

          // Length = base + extra bits; e.g. base 11 with one extra bit set gives 12.
          len += (b & inflate_mask[j]);

          b >>= j;
          k -= j;

          need = dbits;
          tree = dtree;
          tree_index = dtree_index;
          mode = 3;
        case 3: // i: decoding distance code
          j = need;

          while (k < j) {
            if (n != 0)
              r = Z_OK;
            else {

              w.bitBuffer = b;
              w.bitCount = k;
              z.availIn = n;
              z.totalIn += p - z.nextInIndex;
              z.nextInIndex = p;
              w.writePos = q;
              return w.flush(z, r);
            }
            n--;
            b |= (z.nextIn[p++] & 0xff) << k;
            k += 8;
          }

          tindex = (tree_index + (b & inflate_mask[j])) * 3;

          b >>= tree[tindex + 1];
          k -= tree[tindex + 1];

          e = tree[tindex];
          // The distance table has no literal or end codes, so only a base entry or a subtable is
          // valid.
          if ((e & 16) != 0) { // dist
            get = e & 15;
            dist = tree[tindex + 2];
            mode = 4;
            break;
          }
          if ((e & 64) == 0) { // next table
            need = e;
            tree_index = tindex / 3 + tree[tindex + 2];
            break;
          }
          mode = 9;
          z.msg = "invalid distance code";
          r = Z_DATA_ERROR;

          w.bitBuffer = b;
          w.bitCount = k;
          z.availIn = n;
          z.totalIn += p - z.nextInIndex;
          z.nextInIndex = p;
          w.writePos = q;
          return w.flush(z, r);

        // i: getting distance extra
        case 4:
          j = get;

          while (k < j) {
            if (n != 0)
              r = Z_OK;
            else {

              w.bitBuffer = b;
              w.bitCount = k;
              z.availIn = n;
              z.totalIn += p - z.nextInIndex;
              z.nextInIndex = p;
              w.writePos = q;
              return w.flush(z, r);
            }
            n--;
            b |= (z.nextIn[p++] & 0xff) << k;
            k += 8;
          }

          dist += (b & inflate_mask[j]);

          b >>= j;
          k -= j;

          mode = 5;
        case 5: // o: copying from the window
          // do the copy
          f = q - dist;
          // A source before the window start wraps to its tail; e.g. q=5, dist=20, end=32768 gives
          // f=32753.
          while (f < 0) { // modulo window size-
            f += w.end;
          }
          while (len != 0) {
            // When the tail is full, writing continues at index 0 once the reader has moved off 0.
            // If there is still no room, flush hands output to the consumer. If that frees
            // nothing, the method returns with len intact and resumes the copy on the next call.
            if (m == 0) { // wrap if needed
              if (q == w.end && w.readPos != 0) {
                q = 0;
                m = q < w.readPos ? w.readPos - q - 1 : w.end - q;
              }
              if (m == 0) {
                w.writePos = q;
                r = w.flush(z, r);
                q = w.writePos;
                m = q < w.readPos ? w.readPos - q - 1 : w.end - q;

                // WRAP
                if (q == w.end && w.readPos != 0) {
                  q = 0;
                  m = q < w.readPos ? w.readPos - q - 1 : w.end - q;
                }

                if (m == 0) {

                  w.bitBuffer = b;
                  w.bitCount = k;
                  z.availIn = n;
                  z.totalIn += p - z.nextInIndex;
                  z.nextInIndex = p;
                  w.writePos = q;
                  return w.flush(z, r);
                }
              }
            }
            // The copy is byte by byte so an overlapping match repeats recent output; e.g. dist 1,
            // len 4 writes the previous byte four times.
            w.window[q++] = w.window[f++];
            m--;

            // The source pointer wraps independently of the write pointer.
            if (f == w.end)
              f = 0;
            len--;
          }
          mode = 0;
          break;

        // o: writing a literal byte
        case 6:
          if (m == 0) {
            if (q == w.end && w.readPos != 0) {
              q = 0;
              m = q < w.readPos ? w.readPos - q - 1 : w.end - q;
            }
            if (m == 0) {
              w.writePos = q;
              r = w.flush(z, r);
              q = w.writePos;
              m = q < w.readPos ? w.readPos - q - 1 : w.end - q;

              if (q == w.end && w.readPos != 0) {
                q = 0;
                m = q < w.readPos ? w.readPos - q - 1 : w.end - q;
              }

              if (m == 0) {

                w.bitBuffer = b;
                w.bitCount = k;
                z.availIn = n;
                z.totalIn += p - z.nextInIndex;
                z.nextInIndex = p;
                w.writePos = q;
                return w.flush(z, r);
              }
            }
          }
          r = Z_OK;

          w.window[q++] = (byte) lit;
          m--;

          mode = 0;
          break;

        // end of block: flush the remaining output
        case 7:
          // More than 7 buffered bits means a whole byte was read past the end-of-block code. It
          // goes back to the input so the next reader starts there.
          if (k > 7) { // return unused byte, if any
            k -= 8;
            n++;
            p--; // can always return one
          }

          w.writePos = q;
          r = w.flush(z, r);
          q = w.writePos;
          m = q < w.readPos ? w.readPos - q - 1 : w.end - q;

          // Output is left in the window, so the method returns in mode 7 until the caller has
          // drained it.
          if (w.readPos != w.writePos) {

            w.bitBuffer = b;
            w.bitCount = k;
            z.availIn = n;
            z.totalIn += p - z.nextInIndex;
            z.nextInIndex = p;
            w.writePos = q;
            return w.flush(z, r);
          }
          mode = 8;
        case 8:
          r = Z_STREAM_END;

          w.bitBuffer = b;
          w.bitCount = k;
          z.availIn = n;
          z.totalIn += p - z.nextInIndex;
          z.nextInIndex = p;
          w.writePos = q;
          return w.flush(z, r);
        // The error mode is sticky: every later call returns Z_DATA_ERROR.
        case 9:
          r = Z_DATA_ERROR;

          w.bitBuffer = b;
          w.bitCount = k;
          z.availIn = n;
          z.totalIn += p - z.nextInIndex;
          z.nextInIndex = p;
          w.writePos = q;
          return w.flush(z, r);

        default:
          r = Z_STREAM_ERROR;

          w.bitBuffer = b;
          w.bitCount = k;
          z.availIn = n;
          z.totalIn += p - z.nextInIndex;
          z.nextInIndex = p;
          w.writePos = q;
          return w.flush(z, r);
      }
  }

  /**
   * Prepares the decoder for a new block. bl and bd are the root-table index widths of the two
   * trees.
   */
  public void init(int bl, int bd, int[] tl, int tli, int[] td, int tdi,
      ZStream z) {
    mode = 0;
    lbits = (byte) bl;
    dbits = (byte) bd;
    ltree = tl;
    ltree_index = tli;
    dtree = td;
    dtree_index = tdi;
    tree = null;
  }

  public void free(ZStream z) {
  }

  /**
   * Requires m >= 258 and n >= 10 on entry. Returns Z_OK when either drops below those limits,
   * Z_STREAM_END at an end-of-block code and Z_DATA_ERROR on an invalid code. The caller's state
   * fields are updated in every case.
   */
  public int inflate_fast(int bl, int bd, int[] tl, int tl_index, int[] td,
      int td_index, InflateWindow s, ZStream z) {
    int t; // temporary pointer
    int[] tp; // temporary pointer
    int tp_index; // temporary pointer
    int e; // extra bits or operation
    int b; // bit buffer
    int k; // bits in bit buffer
    int p; // input data pointer
    int n; // bytes available there
    int q; // output window write pointer
    int m; // bytes to end of window
    // or read pointer
    int ml; // mask for literal/length tree
    int md; // mask for distance tree
    int c; // bytes to copy
    int d; // distance back to copy from
    int r; // copy source pointer

    int tp_index_t_3; // (tp_index+t)*3

    // load input, output, bit values
    p = z.nextInIndex;
    n = z.availIn;
    b = s.bitBuffer;
    k = s.bitCount;
    q = s.writePos;
    m = q < s.readPos ? s.readPos - q - 1 : s.end - q;

    // initialize masks
    ml = inflate_mask[bl];
    md = inflate_mask[bd];

    // do until not enough input or output space for fast loop
    do { // assume called with m >= 258 && n >= 10
      // get literal/length code
      while (k < (20)) { // max bits for literal/length code
        n--;
        b |= (z.nextIn[p++] & 0xff) << k;
        k += 8;
      }

      // By this point at least 20 bits are buffered, enough for any literal/length code plus its
      // extra bits.
      t = b & ml;
      tp = tl;
      tp_index = tl_index;
      tp_index_t_3 = (tp_index + t) * 3;
      if ((e = tp[tp_index_t_3]) == 0) {
        b >>= (tp[tp_index_t_3 + 1]);
        k -= (tp[tp_index_t_3 + 1]);

        s.window[q++] = (byte) tp[tp_index_t_3 + 2];
        m--;
        continue;
      }
      do {

        b >>= (tp[tp_index_t_3 + 1]);
        k -= (tp[tp_index_t_3 + 1]);

        if ((e & 16) != 0) {
          e &= 15;
          c = tp[tp_index_t_3 + 2] + (b & inflate_mask[e]);

          b >>= e;
          k -= e;

          // decode distance base of block to copy
          while (k < (15)) { // max bits for distance code
            n--;
            b |= (z.nextIn[p++] & 0xff) << k;
            k += 8;
          }

          t = b & md;
          tp = td;
          tp_index = td_index;
          tp_index_t_3 = (tp_index + t) * 3;
          e = tp[tp_index_t_3];

          do {

            b >>= (tp[tp_index_t_3 + 1]);
            k -= (tp[tp_index_t_3 + 1]);

            if ((e & 16) != 0) {
              // get extra bits to add to distance base
              e &= 15;
              while (k < (e)) { // get extra bits (up to 13)
                n--;
                b |= (z.nextIn[p++] & 0xFF) << k;
                k += 8;
              }

              d = tp[tp_index_t_3 + 2] + (b & inflate_mask[e]);

              b >>= (e);
              k -= (e);

              // do the copy
              m -= c;
              // A distance no greater than q means the source lies inside the window without
              // wrapping.
              if (q >= d) { // offset before dest
                // just copy
                r = q - d;
                if (q - r > 0 && 2 > (q - r)) {
                  s.window[q++] = s.window[r++]; // minimum count is
                  // three,
                  s.window[q++] = s.window[r++]; // so unroll
                  // loop a little
                  c -= 2;
                } else {
                  System.arraycopy(s.window, r, s.window, q, 2);
                  q += 2;
                  r += 2;
                  c -= 2;
                }
              } else { // else offset after destination
                // Otherwise the source starts in the window tail. e is the number of bytes up to
                // the end; a longer copy takes those bytes first, then continues from index 0.
                r = q - d;
                do {
                  r += s.end; // force pointer in window
                } while (r < 0); // covers invalid distances
                e = s.end - r;
                if (c > e) { // if source crosses,
                  c -= e; // wrapped copy
                  if (q - r > 0 && e > (q - r)) {
                    do {
                      s.window[q++] = s.window[r++];
                    } while (--e != 0);
                  } else {
                    System.arraycopy(s.window, r, s.window, q, e);
                    q += e;
                    r += e;
                    e = 0;
                  }
                  r = 0; // copy rest from start of
                  // window
                }

              }

              // copy all or what's left
              if (q - r > 0 && c > (q - r)) {
                do {
                  s.window[q++] = s.window[r++];
                } while (--c != 0);
              } else {
                System.arraycopy(s.window, r, s.window, q, c);
                q += c;
                r += c;
                c = 0;
              }
              break;
            } else if ((e & 64) == 0) {
              t += tp[tp_index_t_3 + 2];
              t += (b & inflate_mask[e]);
              tp_index_t_3 = (tp_index + t) * 3;
              e = tp[tp_index_t_3];
            } else {
              z.msg = "invalid distance code";

              // Buffered whole bytes are handed back to the input, but never more than this call
              // consumed.
              c = z.availIn - n;
              c = (k >> 3) < c ? k >> 3 : c;
              n += c;
              p -= c;
              k -= (c << 3);

              s.bitBuffer = b;
              s.bitCount = k;
              z.availIn = n;
              z.totalIn += p - z.nextInIndex;
              z.nextInIndex = p;
              s.writePos = q;

              return Z_DATA_ERROR;
            }
          } while (true);
          break;
        }

        if ((e & 64) == 0) {
          t += tp[tp_index_t_3 + 2];
          t += (b & inflate_mask[e]);
          tp_index_t_3 = (tp_index + t) * 3;
          if ((e = tp[tp_index_t_3]) == 0) {

            b >>= (tp[tp_index_t_3 + 1]);
            k -= (tp[tp_index_t_3 + 1]);

            s.window[q++] = (byte) tp[tp_index_t_3 + 2];
            m--;
            break;
          }
        } else if ((e & 32) != 0) {

          c = z.availIn - n;
          c = (k >> 3) < c ? k >> 3 : c;
          n += c;
          p -= c;
          k -= (c << 3);

          s.bitBuffer = b;
          s.bitCount = k;
          z.availIn = n;
          z.totalIn += p - z.nextInIndex;
          z.nextInIndex = p;
          s.writePos = q;

          return Z_STREAM_END;
        } else {
          z.msg = "invalid literal/length code";

          c = z.availIn - n;
          c = (k >> 3) < c ? k >> 3 : c;
          n += c;
          p -= c;
          k -= (c << 3);

          s.bitBuffer = b;
          s.bitCount = k;
          z.availIn = n;
          z.totalIn += p - z.nextInIndex;
          z.nextInIndex = p;
          s.writePos = q;

          return Z_DATA_ERROR;
        }
      } while (true);
    } while (m >= 258 && n >= 10);

    // not enough input or output--restore pointers and return
    c = z.availIn - n;
    // E.g. k=19 after reading 6 bytes returns 2 bytes and leaves k=3.
    c = (k >> 3) < c ? k >> 3 : c;
    n += c;
    p -= c;
    k -= (c << 3);

    s.bitBuffer = b;
    s.bitCount = k;
    z.availIn = n;
    z.totalIn += p - z.nextInIndex;
    z.nextInIndex = p;
    s.writePos = q;

    return Z_OK;
  }
}
