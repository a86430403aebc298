// Stand-in for the PAX device SDK: the terminal behind the device access layer (IDAL): beeper, clock,
// terminal info, magnetic/contact/contactless readers, LEDs, printer and PED (Ped). A test or example hands
// it what a person would: the card inserted, tapped or swiped and the PINs typed on the keypad.
package com.pax.standin;

import android.graphics.Bitmap;

import com.pax.dal.ICardReaderHelper;
import com.pax.dal.IDAL;
import com.pax.dal.IIcc;
import com.pax.dal.IMag;
import com.pax.dal.IPed;
import com.pax.dal.IPicc;
import com.pax.dal.IPrinter;
import com.pax.dal.ISys;
import com.pax.dal.entity.EBeepMode;
import com.pax.dal.entity.EDetectMode;
import com.pax.dal.entity.EFontTypeAscii;
import com.pax.dal.entity.EFontTypeExtCode;
import com.pax.dal.entity.EPedType;
import com.pax.dal.entity.EPiccType;
import com.pax.dal.entity.EReaderType;
import com.pax.dal.entity.ETermInfoKey;
import com.pax.dal.entity.PiccCardInfo;
import com.pax.dal.entity.PollingResult;
import com.pax.dal.entity.TrackData;
import com.pax.dal.exceptions.IccDevException;
import com.pax.dal.exceptions.MagDevException;
import com.pax.dal.exceptions.PiccDevException;
import com.pax.dal.exceptions.PrinterDevException;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

public final class Device implements IDAL {
    // --- what the person at the terminal does ---
    /** The card in the contact slot (slot 0), or null. */
    public static volatile Card contactCard;
    /** The card held to the contactless reader, or null. */
    public static volatile Card contactlessCard;
    /** Tracks 1-3 of the card swiped next (null entries for tracks not on the card), or null. */
    public static volatile String[] swipedTracks;
    /** PINs the cardholder types, one per PIN prompt; an empty keypad means the prompt times out. */
    public static final ConcurrentLinkedDeque<String> keypad = new ConcurrentLinkedDeque<>();

    // --- what the terminal shows ---
    /** Lines that came out of the printer. */
    public static final List<String> paper = Collections.synchronizedList(new ArrayList<>());
    /** Beeps sounded: {mode code, ms}. */
    public static final List<int[]> beeps = Collections.synchronizedList(new ArrayList<>());
    /** The LED byte last set on the contactless reader. */
    public static volatile int leds;
    /** Set to make the printer report that it is out of paper. */
    public static volatile boolean paperOut;

    // --- terminal identity (settings) ---
    public static String serialNumber = System.getProperty("standin.sn", "SN20170001");
    public static String model = System.getProperty("standin.model", "A920");

    private static final Device INSTANCE = new Device();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private final Ped ped = new Ped();
    private Duration clockOffset = Duration.ZERO;
    private boolean magOpen;
    private boolean piccOpen;
    private final Printer printer = new Printer();

    public static Device get() {
        return INSTANCE;
    }

    /** Takes the cards out, clears keypad, paper, beeps and LEDs, sets the clock right, erases the PED. */
    public static void reset() {
        contactCard = null;
        contactlessCard = null;
        swipedTracks = null;
        keypad.clear();
        paper.clear();
        beeps.clear();
        leds = 0;
        paperOut = false;
        INSTANCE.clockOffset = Duration.ZERO;
        INSTANCE.ped.erase();
    }

    static SecureRandom random() {
        return RANDOM;
    }

    /** The terminal's clock, yyyyMMddHHmmss. */
    public String now() {
        return LocalDateTime.now().plus(clockOffset).format(CLOCK);
    }

    @Override
    public ISys getSys() {
        return new ISys() {
            // Unlike the SDK, nothing sounds here: the beep is only recorded in Device.beeps as
            // its mode code and length, and it always reports success.
            @Override
            public boolean beep(EBeepMode mode, int timeMs) {
                beeps.add(new int[]{mode.getBeepMode(), timeMs});
                return true;
            }

            @Override
            public Map<ETermInfoKey, String> getTermInfo() {
                Map<ETermInfoKey, String> info = new EnumMap<>(ETermInfoKey.class);
                info.put(ETermInfoKey.SN, serialNumber);
                info.put(ETermInfoKey.MODEL, model);
                return info;
            }

            @Override
            public String getDate() {
                return now();
            }

            // Only this Device's clock offset moves, which now() adds to the JVM clock, whereas
            // the SDK call sets the terminal's own clock.
            @Override
            public void setDate(String date) {
                clockOffset = Duration.between(LocalDateTime.now(), LocalDateTime.parse(date, CLOCK));
            }

            @Override
            public byte[] getRandom(int len) {
                byte[] b = new byte[len];
                RANDOM.nextBytes(b);
                return b;
            }
        };
    }

    /**
     * The PED type is ignored: every EPedType gets the one in-memory Ped, whereas the SDK hands
     * out the PED of the type asked for.
     */
    @Override
    public IPed getPed(EPedType type) {
        return ped;
    }

    @Override
    public IMag getMag() {
        return new IMag() {
            @Override
            public void open() {
                magOpen = true;
            }

            @Override
            public void close() {
                magOpen = false;
            }

            @Override
            public boolean isSwiped() throws MagDevException {
                if (!magOpen) {
                    throw new MagDevException("magnetic stripe reader not open");
                }
                return swipedTracks != null;
            }

            @Override
            public TrackData read() throws MagDevException {
                String[] t = swipedTracks;
                if (!magOpen || t == null) {
                    throw new MagDevException(magOpen ? "no card swiped" : "magnetic stripe reader not open");
                }
                swipedTracks = null;
                int code = 0;
                for (int i = 0; i < 3; i++) {
                    if (t.length > i && t[i] != null) {
                        code |= 1 << i;
                    }
                }
                return new TrackData(t.length > 0 ? t[0] : null, t.length > 1 ? t[1] : null, t.length > 2 ? t[2] : null, code);
            }
        };
    }

    @Override
    public IIcc getIcc() {
        return slot -> {
            if (slot != 0) {
                throw new IccDevException("no reader in slot " + slot);
            }
        };
    }

    @Override
    public ICardReaderHelper getCardReaderHelper() {
        return new ICardReaderHelper() {
            private volatile boolean stopped;

            // readerType is ignored, whereas the SDK polls the readers the type names. This stub
            // waits only for Device.contactCard, checking every 10 ms, so a swiped or tapped card
            // never ends the polling. Its result carries only the operation type.
            @Override
            public PollingResult polling(EReaderType readerType, int timeMs) {
                long deadline = System.currentTimeMillis() + timeMs;
                while (contactCard == null) {
                    if (stopped) {
                        return new PollingResult(PollingResult.EOperationType.CANCEL);
                    }
                    if (System.currentTimeMillis() >= deadline) {
                        return new PollingResult(PollingResult.EOperationType.TIMEOUT);
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return new PollingResult(PollingResult.EOperationType.CANCEL);
                    }
                }
                return new PollingResult(PollingResult.EOperationType.OK);
            }

            @Override
            public void stopPolling() {
                stopped = true;
            }
        };
    }

    /**
     * The PICC type is ignored: every type gets a reader that sees Device.contactlessCard.
     */
    @Override
    public IPicc getPicc(EPiccType type) {
        return new IPicc() {
            @Override
            public void open() {
                piccOpen = true;
            }

            @Override
            public void close() {
                piccOpen = false;
            }

            @Override
            public PiccCardInfo detect(EDetectMode mode) throws PiccDevException {
                if (!piccOpen) {
                    throw new PiccDevException("contactless reader not open");
                }
                Card card = contactlessCard;
                // the stand-in cards are ISO 14443 type A
                if (card == null || mode == EDetectMode.ONLY_B || mode == EDetectMode.ONLY_M) {
                    return null;
                }
                return new PiccCardInfo((byte) 'A', card.uid, (byte) 0, new byte[0]);
            }

            @Override
            public void setLed(byte led) {
                leds = led;
            }
        };
    }

    @Override
    public IPrinter getPrinter() {
        return printer;
    }

    /** Lays text out in dot lines by the selected font and spacing; start() moves the buffer onto the paper. */
    private static final class Printer implements IPrinter {
        private final List<String> buffer = new ArrayList<>();
        private int dotLines;
        private int fontHeight = 24;
        private int lineSpace;
        private int indent;
        private boolean invert, doubleHeight;

        @Override
        public void init() {
            buffer.clear();
            dotLines = 0;
            fontHeight = 24;
            lineSpace = 0;
            indent = 0;
            invert = false;
            doubleHeight = false;
        }

        @Override
        public void printBitmap(Bitmap bitmap) {
            buffer.add("[bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]");
            dotLines += bitmap.getHeight();
        }

        @Override
        public void fontSet(EFontTypeAscii asciiFontType, EFontTypeExtCode cFontType) {
            // FONT_<width>_<height>
            fontHeight = Integer.parseInt(asciiFontType.name().substring(asciiFontType.name().lastIndexOf('_') + 1));
        }

        @Override
        public void spaceSet(byte wordSpace, byte lineSpace) {
            this.lineSpace = lineSpace;
        }

        @Override
        public int start() throws PrinterDevException {
            int status = getStatus();
            if (status != 0) {
                throw new PrinterDevException("printer status " + status);
            }
            paper.addAll(buffer);
            buffer.clear();
            dotLines = 0;
            return 0;
        }

        @Override
        public void step(int pixel) {
            dotLines += pixel;
        }

        @Override
        public void printStr(String str, String charset) throws PrinterDevException {
            if (charset != null && !Charset.isSupported(charset)) {
                throw new PrinterDevException("unsupported charset " + charset);
            }
            String pad = " ".repeat(indent / 8);
            for (String line : str.split("\n", -1)) {
                if (!line.isEmpty() || !str.endsWith("\n")) {
                    buffer.add(pad + (invert ? "[inv]" : "") + line);
                    dotLines += fontHeight * (doubleHeight ? 2 : 1) + lineSpace;
                }
            }
        }

        @Override
        public void invert(boolean isInvert) {
            invert = isInvert;
        }

        @Override
        public void doubleHeight(boolean isAscDouble, boolean isLocalDouble) {
            doubleHeight = isAscDouble;
        }

        /**
         * Empty body: unlike the SDK printer, double width changes neither the buffered lines nor
         * the dot count.
         */
        @Override
        public void doubleWidth(boolean isAscDouble, boolean isLocalDouble) {
        }

        @Override
        public int getDotLine() {
            return dotLines;
        }

        @Override
        public void leftIndent(int indent) {
            this.indent = indent;
        }

        @Override
        public void setGray(int level) throws PrinterDevException {
            if (level < 0 || level > 4) {
                throw new PrinterDevException("grey level out of range: " + level);
            }
        }

        @Override
        public int getStatus() {
            return paperOut ? 2 : 0;
        }
    }
}
