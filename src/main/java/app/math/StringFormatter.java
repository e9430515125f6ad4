/*
 * Printf-like formatter that writes into its own growable char buffer and prints bad specs to
 * standard output instead of throwing. format builds an instance; toString parses once on first
 * call and keeps the result, and with no arguments the format string comes back untouched, "%%"
 * included. parse reads each spec into the instance's width, precision and flag fields, and
 * FormatBuffer's writers read those fields through the outer instance, so they must be set before
 * each conversion is written. Conversions are %, t/T (current stack), e/E (a throwable), x/X, c,
 * d/u, f and s.
 */
package app.math;

public class StringFormatter {
    /**
     * Null until the first toString with arguments; afterwards it holds the finished text, so
     * later calls reuse it.
     */
    FormatBuffer buffer;

    /**
     * '0' flag: pad with '0' instead of space; for numbers the zeros go after a leading minus.
     */
    boolean zeroPad;

    /**
     * '-' flag: pad on the right; for stack traces it also keeps every frame instead of collapsing
     * some.
     */
    boolean leftJustify;

    /**
     * ',' flag: decimal output gets a comma between each group of three digits.
     */
    boolean grouping;

    /**
     * Minimum field width, and for t/T/e/E also the frame limit; 0 means none.
     */
    int width;

    /**
     * Digits after '.' for %f, or -1 when the spec has none.
     */
    int precision;

    final String format;

    final Object[] args;

    static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();

    static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();

    /**
     * Prefix that also matches nested classes such as FormatBuffer, used to skip this formatter's
     * frames in dumped traces.
     */
    static final String CLASS_NAME = StringFormatter.class.getName();

    /**
     * '*' flag: the width comes from the next sequential argument.
     */
    boolean widthFromArg;

    StringFormatter(String format, Object... args) {
        this.format = format;
        this.args = args;
    }

    public static String format(String format, Object... args) {
        return new StringFormatter(format, args).toString();
    }

    private void ensureFormatted() {
        // Capacity starts at three times the format length and grows on demand; with no args the
        // buffer stays null and toString returns the format as is.
        if (this.args.length > 0 && this.buffer == null) {
            this.buffer = new FormatBuffer(this.format.length() * 3);
            parse(this.format, this.args);
        }
    }

    /**
     * The delimiter goes only between items, e.g. "a", "b", "c" with ", " gives "a, b, c"; an
     * empty Iterable gives "".
     */
    public static String join(String delimiter, Iterable items) {
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for (Object item : items) {
            int count2 = count + 1;
            if (count > 0) {
                builder.append(delimiter);
            }
            builder.append(item.toString());
            count = count2;
        }
        return builder.toString();
    }

    /**
     * True once i has run past the format, after reporting it; parse then stops, keeping what it
     * has already written.
     */
    boolean checkMalformed(int i, int length) {
        if (i < length) {
            return false;
        }
        reportError(new FormatException("malformed format: %s at index %d", this.format, Integer.valueOf(i)));
        return true;
    }

    /**
     * One pass over the format: plain chars are copied, and each '%' spec is read as an n$
     * position or a width starting with 1-9, then, if no width yet, flags plus a width or '*',
     * then an optional .precision and the conversion char. ai is the next sequential argument.
     */
    void parse(String format, Object[] args) {
        int ai = 0;
        int n = format.length();
        for (int i = 0; i < n; i++) {
            char c = format.charAt(i);
            if (c != '%') {
                this.buffer.append(c);
            } else {
                this.width = 0;
                int ip = i + 1;
                if (checkMalformed(ip, n)) {
                    return;
                }
                c = format.charAt(ip);
                // leading digits are an argument position when followed by '$', otherwise the width
                int position = 0;
                // "%2$s" gives number 2, then '$' follows, so position becomes 2 and ip lands on
                // 's'; "%5d" ends at the non-digit 'd', so width becomes 5 and ip points at it. A
                // leading '0' never enters here and is read below as the zero-pad flag.
                if (c >= '1' && c <= '9') {
                    int number = c - '0';
                    while (true) {
                        int j = ip + 1;
                        if (j < n) {
                            c = format.charAt(j);
                            if (c == '$') {
                                ip += 2;
                                position = number;
                                break;
                            }
                            switch (c) {
                                case '0':
                                case '1':
                                case '2':
                                case '3':
                                case '4':
                                case '5':
                                case '6':
                                case '7':
                                case '8':
                                case '9':
                                    number = (number * 10) + (c - '0');
                                    ip = j;
                                    continue;
                                default:
                                    this.width = number;
                                    break;
                            }
                        }
                        ip = j;
                        break;
                    }
                }
                // Flags are cleared after the leading number, so a width read there comes with no
                // flags: "%5d" skips the flag loop entirely.
                this.widthFromArg = false;
                this.zeroPad = false;
                this.grouping = false;
                this.leftJustify = false;
                // E.g. "%-08d" sets leftJustify and zeroPad, then reads width 8; "%*d" takes the
                // width from the next argument instead of from digits.
                if (this.width == 0) {
                    while (true) {
                        c = format.charAt(ip);
                        boolean moreFlags = true;
                        switch (c) {
                            case '*':
                                this.widthFromArg = true;
                                break;
                            case '-':
                                this.leftJustify = true;
                                break;
                            case ',':
                                this.grouping = true;
                                break;
                            case '0':
                                this.zeroPad = true;
                                break;
                            default:
                                moreFlags = false;
                                break;
                        }
                        if (moreFlags && ++ip < n) {
                            format.charAt(ip);
                            continue;
                        }
                        if (checkMalformed(ip, n)) {
                            return;
                        }
                        this.width = 0;
                        if (this.widthFromArg) {
                            // A missing width argument is reported and the width stays 0.
                            if (ai >= args.length) {
                                reportError(new FormatException("missing argument for %s at index %d", format.substring(i, ip + 1), Integer.valueOf(i)));
                                break;
                            }
                            // The width argument uses up a sequential slot, e.g. format("%*d", 6,
                            // 42) pads 42 to six chars.
                            this.width = ((Number) args[ai]).intValue();
                            ai++;
                            break;
                        }
                        while (c >= '0' && c <= '9') {
                            this.width = (this.width * 10) + (c - '0');
                            if (++ip >= n) {
                                break;
                            }
                            c = format.charAt(ip);
                        }
                        break;
                    }
                }
                if (checkMalformed(ip, n)) {
                    return;
                }
                this.precision = -1;
                // Precision digits follow '.', e.g. ".1" gives 1, and a lone '.' gives 0.
                if (c == '.') {
                    this.precision = 0;
                    while (++ip < n) {
                        c = format.charAt(ip);
                        if (c < '0' || c > '9') {
                            break;
                        }
                        this.precision = (this.precision * 10) + (c - '0');
                    }
                }
                if (checkMalformed(ip, n)) {
                    return;
                }
                // Neither %% nor t/T uses an argument; t/T take the width as the frame limit, and
                // 'T' prints one frame per line.
                if (c == '%') {
                    this.buffer.append('%');
                } else if (c == 't' || c == 'T') {
                    this.buffer.dumpStack(c == 'T', this.width);
                } else {
                    int j;
                    // An n$ position reads args[n-1] without moving the sequential cursor: j saves
                    // ai, which is restored afterwards. E.g. "%2$s %s" with ("a", "b") gives "b
                    // a".
                    if (position > 0) {
                        position--;
                        j = ai;
                        ai = position;
                    } else {
                        j = ai + 1;
                    }
                    // A missing argument is reported and "???" written in its place, so the output
                    // keeps its shape.
                    if (ai >= args.length) {
                        reportError(new FormatException("missing argument for %s at index %d", format.substring(i, ip + 1), Integer.valueOf(i)));
                        this.buffer.appendFormatted('s', "???");
                    } else {
                        this.buffer.appendFormatted(c, args[ai]);
                    }
                    ai = j;
                }
                // Resume at the conversion char; the loop's i++ then steps past it.
                i = ip;
            }
        }
    }

    /**
     * Errors are printed to standard output and formatting carries on.
     */
    void reportError(RuntimeException e) {
        System.out.println("ERROR: suppressing format exception: " + e);
    }

    public String toString() {
        ensureFormatted();
        if (this.buffer == null) {
            return this.format;
        }
        return this.buffer.toString();
    }

    /**
     * Growable char buffer; only buf[0, limit) is content.
     */
    final class FormatBuffer implements CharSequence {
        char[] buf;
        int limit;

        FormatBuffer(int capacity) {
            this.buf = new char[capacity];
        }

        /**
         * New capacity is twice n, leaving room for later appends; only the first limit chars are
         * copied.
         */
        private void grow(int n) {
            char[] b2 = new char[(n * 2)];
            System.arraycopy(this.buf, 0, b2, 0, this.limit);
            this.buf = b2;
        }

        /**
         * Reverses buf[s, limit) in place by swapping inward from both ends; the digit writers
         * produce the least significant digit first and call this to put digits in order.
         */
        private void reverse(int s) {
            int l = this.limit;
            while (l - s >= 2) {
                char c = this.buf[s];
                l--;
                this.buf[s] = this.buf[l];
                this.buf[l] = c;
                s++;
            }
        }

        void append(char c) {
            if (this.limit == this.buf.length) {
                grow(this.limit + 1);
            }
            char[] cArr = this.buf;
            int i = this.limit;
            this.limit = i + 1;
            cArr[i] = c;
        }

        /**
         * Dumps a fresh exception's stack, that is the current call path; appendStackTrace skips
         * its leading formatter frames.
         */
        void dumpStack(boolean multiline, int maxLevels) {
            dumpThrowable(new FormatException("dump stack"), multiline, maxLevels);
        }

        public char charAt(int i) {
            if (i < this.limit) {
                return this.buf[i];
            }
            throw new IndexOutOfBoundsException(i + " >= limit=" + this.limit);
        }

        /**
         * Recurses to the root cause first, so causes print before the exceptions that wrap them,
         * joined by a newline or ", "; returns false only for null, so %e can write "null".
         */
        boolean dumpThrowable(Throwable t, boolean multiline, int maxLevels) {
            if (t == null) {
                return false;
            }
            if (dumpThrowable(t.getCause(), multiline, maxLevels)) {
                appendString(multiline ? "\n" : ", ");
            }
            appendStackTrace(t, multiline, maxLevels);
            return true;
        }

        /**
         * maxLevels limits frames printed in full: a negative value counts by its absolute value
         * and 0 means 20. Without the '-' flag, frames whose class lacks the fixed prefix tested
         * below are collapsed, each run into one "..." that does not use up maxLevels.
         */
        void appendStackTrace(Throwable t, boolean multiline, int maxLevels) {
            boolean allFrames = StringFormatter.this.leftJustify;

            StackTraceElement[] trace = t.getStackTrace();
            if (maxLevels < 0) {
                maxLevels = -maxLevels;
            } else if (maxLevels == 0) {
                maxLevels = 20;
            }

            appendString(t.getClass().getName() + ": " + t.getLocalizedMessage());

            boolean empty = true;
            boolean ellipsis = false;
            // skips the formatter's own frames at the top of the trace
            boolean kept = true;
            int last = 0;
            while (last < trace.length && maxLevels > 0) {
                StackTraceElement e = trace[last];
                String clas = e.getClassName();
                // Once a frame from another class is seen, kept turns false and later formatter
                // frames are treated like any other.
                if (kept && clas.startsWith(StringFormatter.CLASS_NAME)) {
                    last++;
                } else {
                    kept = false;
                    String message;
                    if (!allFrames && !clas.startsWith("flipboard.")) {
                        if (!ellipsis) {
                            message = "...";
                            ellipsis = true;
                            appendString(multiline ? "\n    " : ", ");
                            appendString(message);
                        }
                    } else {
                        // Multi-line gives the full StackTraceElement text; single-line gives the
                        // simple class name, method and line number joined by colons.
                        if (multiline) {
                            message = e.toString();
                        } else {
                            int j = clas.lastIndexOf('.');
                            if (j >= 0) {
                                clas = clas.substring(j + 1);
                            }
                            // The nested format call works on its own instance, so this spec's
                            // width and flags stay untouched.
                            message = StringFormatter.format("%s:%s:%d", clas, e.getMethodName(), Integer.valueOf(e.getLineNumber()));
                        }
                        maxLevels--;
                        ellipsis = false;
                        appendString(multiline ? "\n    " : ", ");
                        appendString(message);
                    }
                    // Collapsed frames count too, so "<no stack trace>" appears only when nothing
                    // is left after the formatter's own frames.
                    empty = false;
                    last++;
                }
            }
            if (empty) {
                appendString("<no stack trace>");
            }
        }

        /**
         * Precision only shortens the Float.toString text, never pads or rounds: 1.5625 at ".1"
         * gives "1.5", and 1.5 at ".3" stays "1.5".
         */
        void appendFloat(float n) {
            String s = Float.toString(n);
            if (StringFormatter.this.precision >= 0) {
                int length = s.length();
                int decimal = s.lastIndexOf('.');
                if (length - decimal > StringFormatter.this.precision) {
                    s = s.substring(0, (decimal + 1) + StringFormatter.this.precision);
                }
            }
            // Copied without appendString's padding, so appendFormatted pads after a minus sign.
            for (int i = 0; i < s.length(); i++) {
                append(s.charAt(i));
            }
        }

        /**
         * Writes the conversion, then pads what was written to width, with prePad marking where it
         * began. Type mismatches surface as ClassCastException or NullPointerException and become
         * a report plus "???".
         */
        void appendFormatted(char type, Object arg) {
            int e;
            int prePad = this.limit;
            try {
                switch (type) {
                    case 'E':
                    case 'e':
                        if (!dumpThrowable((Throwable) arg, type == 'E', StringFormatter.this.width)) {
                            appendString("null");
                            break;
                        }
                        break;
                    case 'X':
                    case 'x':
                        // Masks to the argument's own size so negatives print unsigned at that
                        // size: Integer -1 gives "ffffffff", Byte -1 gives "ff", and Long keeps
                        // all 64 bits.
                        long n = ((Number) arg).longValue();
                        if (arg instanceof Integer) {
                            n &= 4294967295L;
                        } else if (arg instanceof Short) {
                            n &= 65535;
                        } else if (arg instanceof Byte) {
                            n &= 255;
                        }
                        appendHex(n, type == 'X');
                        break;
                    case 'c':
                        if (!(arg instanceof Character)) {
                            // Numbers other than Character are taken as a char code from their low
                            // 16 bits, e.g. 65 gives 'A'.
                            append((char) (((Number) arg).intValue() & 65535));
                            break;
                        } else {
                            append(((Character) arg).charValue());
                            break;
                        }
                    case 'd':
                    case 'u':
                        long value;
                        // 'u' is handled exactly like 'd'. Double is truncated through longValue
                        // and Float through intValue, e.g. 2.9f gives 2.
                        if (arg instanceof Long || arg instanceof Double) {
                            value = ((Number) arg).longValue();
                        } else if (arg instanceof Integer || arg instanceof Float) {
                            value = ((Number) arg).intValue();
                        } else if (arg instanceof Short) {
                            value = ((Number) arg).shortValue();
                        } else {
                            value = ((Number) arg).longValue();
                        }
                        appendDecimal(value);
                        break;
                    case 'f':
                        appendFloat(((Number) arg).floatValue());
                        break;
                    case 's':
                        // Null prints "null"; a StringFormatter argument is expanded by parsing
                        // its format and args straight into this buffer.
                        if (arg == null) {
                            arg = "null";
                        }
                        if (!(arg instanceof StringFormatter)) {
                            appendString(arg.toString());
                            break;
                        } else {
                            StringFormatter nf = (StringFormatter) arg;
                            StringFormatter.this.parse(nf.format, nf.args);
                            break;
                        }
                    default:
                        reportError(new IllegalArgumentException("%" + type + ": not supported. SORRY!"));
                        break;
                }
            } catch (ClassCastException | NullPointerException e2) {
                Object[] objArr = new Object[2];
                objArr[0] = arg == null ? null : arg.getClass();
                objArr[1] = Character.valueOf(type);
                reportError(new FormatException("%s not compatible with %%%s", objArr));
                appendString("???");
            }
            // Right-justify shifts the written chars right by need and fills the gap; left-justify
            // appends the fill after them. E.g. -42 with "%05d": postCount 3 and need 2, the '-'
            // stays put and "42" moves, giving "-0042".
            if (StringFormatter.this.width > 0) {
                int postCount = this.limit - prePad;
                int need = StringFormatter.this.width - postCount;
                if (need > 0) {
                    if (StringFormatter.this.zeroPad) {
                        e = 48;
                    } else {
                        e = 32;
                    }
                    if (StringFormatter.this.leftJustify) {
                        for (int i = postCount; i < StringFormatter.this.width; i++) {
                            append((char) e);
                        }
                        return;
                    }
                    if (StringFormatter.this.zeroPad && postCount > 0 && this.buf[prePad] == '-') {
                        prePad++;
                        postCount--;
                    }
                    // Make room for limit + need before the shift below.
                    if (this.limit + need >= this.buf.length) {
                        grow(this.limit + need);
                    }
                    System.arraycopy(this.buf, prePad, this.buf, prePad + need, postCount);
                    this.limit += need;
                    int prePad2 = prePad;
                    int need2 = need;
                    while (true) {
                        need2--;
                        if (need2 >= 0) {
                            prePad = prePad2 + 1;
                            this.buf[prePad2] = (char) e;
                            prePad2 = prePad;
                        } else {
                            return;
                        }
                    }
                }
            }
        }

        /**
         * Emits one 4-bit digit at a time, lowest first, using >>> so no sign bits come back, then
         * reverses; the do-while writes "0" for zero. E.g. 255 gives "ff".
         */
        void appendHex(long n, boolean uppercase) {
            char[] c = uppercase ? StringFormatter.HEX_UPPER : StringFormatter.HEX_LOWER;
            int s = this.limit;
            do {
                append(c[((int) n) & 15]);
                n >>>= 4;
            } while (n != 0);
            reverse(s);
        }

        /**
         * The minus is written before s, so the reverse leaves it first. With ',' a comma goes
         * before every fourth digit counted from the right: 1234567 is written "765,432,1" and
         * reversed to "1,234,567".
         */
        void appendDecimal(long n) {
            int n3 = 0;
            if (n < 0) {
                append('-');
                n = -n;
            }
            int s = this.limit;
            do {
                if (StringFormatter.this.grouping && n3 == 3) {
                    append(',');
                    n3 = 0;
                }
                append((char) ((int) (48 + (n % 10))));
                n /= 10;
                n3++;
            } while (n != 0);
            reverse(s);
        }

        /**
         * Right-justified text is padded in front here, so appendFormatted then finds the field
         * full; left-justified padding is added afterwards by appendFormatted.
         */
        void appendString(String s) {
            int count = s.length();
            int i = StringFormatter.this.zeroPad ? 48 : 32;
            if (!StringFormatter.this.leftJustify && StringFormatter.this.width > 0) {
                int padding = StringFormatter.this.width - count;
                while (--padding >= 0) {
                    append((char) i);
                }
            }
            // grow doubles the needed size, so getChars below has room.
            if (this.limit + count >= this.buf.length) {
                grow(this.limit + count);
            }
            s.getChars(0, count, this.buf, this.limit);
            this.limit += count;
        }

        public int length() {
            return this.limit;
        }

        /**
         * Not supported; toString gives the content.
         */
        public CharSequence subSequence(int start, int end) {
            throw new UnsupportedOperationException();
        }

        public String toString() {
            return new String(this.buf, 0, this.limit);
        }
    }

    static class FormatException extends RuntimeException {
        /**
         * The message is built by this formatter itself, so it follows the same rules and a bad
         * spec inside it is reported the same way.
         */
        FormatException(String format, Object... args) {
            super(new StringFormatter(format, args).toString());
        }
    }
}
