/*
 * Asks a list of image header parsers, one after another, for an image's orientation or type. The
 * image can come from a rewindable file descriptor, an InputStream or a ByteBuffer. Each public
 * overload wraps its source in a small reader object that runs one parser and then restores the
 * source to its start. A shared loop for each result kind walks the list in order and stops at the
 * first useful answer. The restore step runs in a finally block, so a parser that reads part of
 * the data, or throws, still leaves the source rewound for the next parser.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

/**
 * Utility methods for interacting with {@link com.bumptech.glide.load.ImageHeaderParser}s.
 */
public final class ImageHeaderParserUtils {

  /**
   * Returns the orientation for the image data the given parsers are able to parse, or -1 if no
   * orientation data could be obtained.
   *
   * @param parsers The list of parsers to use to attempt to obtain the orientation.
   * @param rewinder The rewinder of the file descriptor to parse data from.
   * @param arrayPool A pool of bytes to optionally be used by some parser implementations.
   */
  public static int getOrientation(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder,
      final ArrayPool arrayPool) throws IOException {
    // Each parser gets a new buffered stream over the descriptor. The finally block releases it
    // and calls rewinder.rewindAndGet() again before the next parser, whether the parser returned or threw.
    return getOrientationInternal(parsers, new OrientationReader() {
      @Override
      public int getOrientation(ImageHeaderParser parser) throws IOException {
        // Kept null until the stream is built, so the finally block calls release only when
        // construction succeeded; a failure in rewindAndGet or in opening the FileInputStream
        // skips release but still rewinds.
        RecyclableBufferedInputStream is = null;
        try {
          is = new RecyclableBufferedInputStream(
              new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), arrayPool);
          // The same arrayPool is handed to both the buffered stream and the parser.
          return parser.getOrientation(is, arrayPool);
        } finally {
          if (is != null) is.release();
          rewinder.rewindAndGet();
        }
      }
    });
  }

  /**
   * Returns the orientation for the image data the given parsers are able to parse, or -1 if no
   * orientation data could be obtained.
   *
   * @param parsers The list of parsers to use to attempt to obtain the orientation.
   * @param is The InputStream to parse data from.
   * @param arrayPool A pool of bytes to optionally be used by some parser implementations.
   */
  public static int getOrientation(List<ImageHeaderParser> parsers, InputStream is, final ArrayPool arrayPool)
      throws IOException {
    // A null stream returns -1 without asking any parser.
    if (is == null) {
      return -1;
    }
    // Every parser reads from the same stream and it is reset after each one, so a stream without
    // mark support is wrapped before mark is called.
    if (!is.markSupported()) {
      is = new RecyclableBufferedInputStream(is, arrayPool);
    }
    // The mark limit is 5242880 bytes (5 * 1024 * 1024). If a parser reads past it, reset is not
    // guaranteed to return to the start for the next parser.
    is.mark(5242880);
    // A final copy is needed because the anonymous reader captures it, and is may have been
    // reassigned to the wrapper above.
    final InputStream markedStream = is;
    return getOrientationInternal(parsers, new OrientationReader() {
      @Override
      public int getOrientation(ImageHeaderParser parser) throws IOException {
        try {
          // The parser gets the wrapper whenever one was made, so all reads go through the marked
          // buffer rather than the caller's original stream.
          return parser.getOrientation(markedStream, arrayPool);
        } finally {
          // Reset also runs when the parser throws, so each parser begins at the marked position.
          markedStream.reset();
        }
      }
    });
  }

  /**
   * Returns the orientation for the image data the given parsers are able to parse, or -1 if no
   * orientation data could be obtained.
   *
   * @param parsers The list of parsers to use to attempt to obtain the orientation.
   * @param byteBuffer The ByteBuffer to parse data from.
   * @param arrayPool A pool of bytes to optionally be used by some parser implementations.
   */
  public static int getOrientation(
      List<ImageHeaderParser> parsers, final ByteBuffer byteBuffer, final ArrayPool arrayPool) throws IOException {
    // A null buffer gives -1 before any parser runs; an empty parser list also gives -1, through
    // the loop.
    if (byteBuffer == null) {
      return -1;
    }
    // No mark is set here; the reader rewinds the buffer after each parser instead of resetting a
    // stream.
    return getOrientationInternal(parsers, new OrientationReader() {
      @Override
      public int getOrientation(ImageHeaderParser parser) throws IOException {
        try {
          return parser.getOrientation(byteBuffer, arrayPool);
        } finally {
          // This runs in finally after every attempt, including one that throws, so the next
          // parser gets the buffer only after this call.
          util.ByteBufferUtil.rewind(byteBuffer);
        }
      }
    });
  }

  /**
   * One parser attempt for getOrientationInternal. It returns an orientation, or -1 when this parser found none.
   */
  private interface OrientationReader {
    /**
     * Implementations restore their source in finally before returning or throwing, which is what
     * lets getOrientationInternal reuse one source across parsers.
     */
    int getOrientation(ImageHeaderParser parser) throws IOException;
  }

  /**
   * Parsers are tried in list order and the first result other than -1 wins, so list order sets
   * priority. An empty list gives -1. An IOException from any parser stops the loop and
   * propagates, and later parsers are not tried.
   */
  private static int getOrientationInternal(
      List<ImageHeaderParser> parsers,
      OrientationReader operation) throws IOException {
    // The size is read once, so the list must not change while the loop runs.
    for (int i = 0, size = parsers.size(); i < size; i++) {
      ImageHeaderParser parser = parsers.get(i);
      // With parsers [A, B], where A returns -1 and B returns 6, A's reads are undone by the
      // reader, B is asked, and 6 is returned without asking any later parser.
      int result = operation.getOrientation(parser);
      if (result != -1) {
        return result;
      }
    }
    // Reached only when every parser returned -1 or the list was empty.
    return -1;
  }

  /**
   * Returns the type of data represented by the first parser able to determine the type that
   * matches the data read from the given file descriptor, or
   * {@link com.bumptech.glide.load.ImageHeaderParser.ImageType#UNKNOWN} if we can't determine
   * the type.
   *
   * @param parsers The parsers to attempt to use.
   * @param rewinder The rewinder of the file descriptor used to read data
   * @param arrayPool The byte array pool to use to read image headers.
   */
  public static ImageHeaderParser.ImageType getType(
      List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder, final ArrayPool arrayPool)
      throws IOException {
    // Same per-parser pattern as the descriptor overload of getOrientation: a new buffered stream
    // for each parser, released and rewound in finally.
    return getTypeInternal(parsers, new TypeReader() {
      @Override
      public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
        RecyclableBufferedInputStream is = null;
        try {
          is = new RecyclableBufferedInputStream(
              new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), arrayPool);
          // getType takes no array pool, though the buffered stream it reads from still draws on
          // one.
          return parser.getType(is);
        } finally {
          if (is != null) is.release();
          rewinder.rewindAndGet();
        }
      }
    });
  }

  /**
   * Returns the type of data represented by the first parser able to determine the type that
   * matches the data represented by the given InputStream, or
   * {@link com.bumptech.glide.load.ImageHeaderParser.ImageType#UNKNOWN} if we can't determine
   * the type.
   *
   * @param parsers The parsers to attempt to use.
   * @param is The InputStream used to read data
   * @param arrayPool The byte array pool to use to read image headers.
   */
  public static ImageHeaderParser.ImageType getType(
      List<ImageHeaderParser> parsers, InputStream is, final ArrayPool arrayPool) throws IOException {
    if (is == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }
    // Same mark-support wrapping and 5242880-byte mark limit as the InputStream overload of
    // getOrientation.
    if (!is.markSupported()) {
      is = new RecyclableBufferedInputStream(is, arrayPool);
    }
    is.mark(5242880);
    // Final copy for the anonymous reader, pointing at the wrapper when one was made.
    final InputStream markedStream = is;
    return getTypeInternal(parsers, new TypeReader() {
      @Override
      public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
        try {
          return parser.getType(markedStream);
        } finally {
          // Reset also runs when getType throws, so the next parser starts at the mark.
          markedStream.reset();
        }
      }
    });
  }

  /**
   * Returns the type of data represented by the first parser able to determine the type that
   * matches the given ByteBuffer, or
   * {@link com.bumptech.glide.load.ImageHeaderParser.ImageType#UNKNOWN} if we can't determine
   * the type.
   *
   * @param parsers The parsers to attempt to use.
   * @param byteBuffer The ByteBuffer used to read data.
   */
  public static ImageHeaderParser.ImageType getType(
      List<ImageHeaderParser> parsers, final ByteBuffer byteBuffer)
      throws IOException {
    // A null buffer gives UNKNOWN without asking any parser. Unlike the other overloads, this one
    // takes no array pool.
    if (byteBuffer == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }
    return getTypeInternal(parsers, new TypeReader() {
      @Override
      public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
        try {
          return parser.getType(byteBuffer);
        } finally {
          // Rewound after every attempt, whether the parser returned or threw.
          util.ByteBufferUtil.rewind(byteBuffer);
        }
      }
    });
  }

  /**
   * One parser attempt for getTypeInternal. It returns a type, or UNKNOWN when this parser could not tell.
   */
  private interface TypeReader {
    /**
     * Implementations must leave the source rewound, as each getType overload does in finally.
     */
    ImageHeaderParser.ImageType getType(ImageHeaderParser imageHeaderParser) throws IOException;
  }

  /**
   * The first result other than UNKNOWN wins, in list order. An empty list gives UNKNOWN, and an
   * IOException ends the search at once.
   */
  private static ImageHeaderParser.ImageType getTypeInternal(
      List<ImageHeaderParser> parsers,
      TypeReader operation) throws IOException {
    for (int i = 0, size = parsers.size(); i < size; i++) {
      ImageHeaderParser parser = parsers.get(i);
      // If the first parser answers UNKNOWN and the second names a known type, that type is
      // returned and the remaining parsers are skipped.
      ImageHeaderParser.ImageType result = operation.getType(parser);
      if (result != ImageHeaderParser.ImageType.UNKNOWN) {
        return result;
      }
    }
    // Reached only when every parser answered UNKNOWN or the list was empty.
    return ImageHeaderParser.ImageType.UNKNOWN;
  }
}
