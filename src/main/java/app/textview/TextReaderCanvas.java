/*
 * Runs a multiple-choice quiz screen on MIDP canvases. Each entry from the TreeCache supplies a
 * styled question (parsed from bytes by TreeParser), an optional image and numbered answers; these
 * are split into word runs, wrapped into pages of lines and painted one page at a time. onPaint
 * lays a view out lazily, then draws the timer bar, the visible page and a footer with the score
 * and scroll arrows. Keys scroll, pick an answer, give up, switch to a second view built from
 * editDoc, or leave. Picking an answer scores it, stores it in pendingAction and queues run()
 * through callSerially, which after a pause moves the store on. Both views keep parallel page,
 * scroll and layout fields, chosen by editMode.
 */
package app.textview;

import java.io.ByteArrayInputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.data.TreeCache;
import app.data.TreeParser;
import app.data2.FieldSpec;
import app.data2.MessageRecord;
import app.data2.SessionRecord;
import mod.ModMidlet;

/**
 * Implements Runnable so that selectAnswer can queue run() on the display thread once an answer is
 * picked.
 */
public class TextReaderCanvas
implements CanvasListener,
Runnable {
    private static final int PADDING = 3;
    private final int STATE_SUBMIT;
    private final int STATE_RETRY;
    private final int STATE_NONE;
    private static final int HEADER_HEIGHT = 8;
    /**
     * Number of blank lines inserted above the answers on the answer page, so the answer block
     * sits at the bottom of it; -1 until a layout with answers runs. The edit-prefixed twins hold
     * the same values for the second view.
     */
    private int blankLines;
    private int editBlankLines;
    /**
     * Page on which the answers start, where the navy band is drawn and the answer keys work; -1
     * when there are no answers.
     */
    private int selectionPage;
    private int editSelectionPage;
    /**
     * Canvas 0 from the midlet shows the question view, and its size sets every layout dimension,
     * also the ones used for the second canvas.
     */
    private final Canvas textCanvas;
    private final int canvasHeight;
    /**
     * Usable text width: the canvas width minus the 3-pixel left margin at which drawText starts
     * each line.
     */
    private final int lineWidth;
    public MessageRecord currentDoc;
    private final TreeCache bookStore;
    /**
     * Page of the question view now on screen, kept between 0 and scrollMax by the up and down
     * keys.
     */
    private int scrollPos;
    private int editScrollPos;
    private final Displayable parentScreen;
    private final Canvas editCanvas;
    public MessageRecord editDoc;
    private Vector editPages;
    /**
     * Page that shows only the decoded image of blob 0, or -1 when the entry has no image.
     */
    private int pageStart;
    private int editPageStart;
    private Image barImage;
    private Image barImageDim;
    private static TextReaderCanvas instance;
    private boolean editMode;
    /**
     * Last page the down key can reach; when there is an image but no answers, layoutPages ends
     * the range at the image page.
     */
    private int scrollMax;
    private int editScrollMax;
    private final MenuScreen menu;
    private final SoundPlayer soundPlayer;
    private final ModMidlet midlet;
    private final Displayable previousScreen;
    private final int linesPerPage;
    /**
     * -1 while no answer has been given, -2 after a correct answer, -3 after giving up, and
     * otherwise the index of the wrong answer chosen. The digit and star keys only act while it is
     * -1.
     */
    private int pendingAction;
    private final Font font;
    private final int spaceWidth;
    private Vector pages;
    /**
     * First fires after 10 seconds and then every 2 seconds; it is cancelled when leaving to the
     * menu or when the store runs out of entries.
     */
    private Timer timer;
    /**
     * Number of 3-pixel segments in the timer bar at the top.
     */
    private int progressCount;
    private final Vibrator vibrator;

    /**
     * Pulls the first entry at once, so the store must be able to supply one before this screen is
     * built.
     */
    public TextReaderCanvas(Displayable previousScreen, Displayable parentScreen, TreeCache bookStore) {
        this.menu = MenuScreen.getInstance();
        this.midlet = ModMidlet.getInstance();
        this.soundPlayer = this.midlet.getSoundPlayer();
        this.vibrator = this.midlet.getVibrator();
        this.pendingAction = -1;
        this.editMode = false;
        this.pageStart = -1;
        this.editPageStart = -1;
        this.selectionPage = -1;
        this.editSelectionPage = -1;
        this.blankLines = -1;
        this.editBlankLines = -1;
        this.scrollMax = -1;
        this.editScrollMax = -1;
        this.scrollPos = 0;
        this.editScrollPos = 0;
        this.timer = null;
        this.progressCount = 15;
        // The newest instance is the one that getInstance returns.
        TextReaderCanvas.instance = this;
        this.STATE_NONE = -1;
        this.STATE_SUBMIT = -2;
        this.STATE_RETRY = -3;
        this.textCanvas = this.midlet.getCanvas(0);
        this.editCanvas = this.midlet.getCanvas(1);
        this.previousScreen = previousScreen;
        this.parentScreen = parentScreen;
        this.lineWidth = this.textCanvas.getWidth() - 3;
        this.canvasHeight = this.textCanvas.getHeight();
        this.font = Font.getDefaultFont();
        this.spaceWidth = this.font.charWidth(' ');
        // Leaves 8 pixels for the timer bar and 16 for the footer; for example a 208-pixel canvas
        // with a 16-pixel font gives (208 - 24) / 16 = 11 lines.
        this.linesPerPage = (this.textCanvas.getHeight() - 8 - 16) / this.font.getHeight();
        this.bookStore = bookStore;
        this.currentDoc = this.bookStore.nextEntry();
        this.editDoc = new MessageRecord();
        // The edit view uses the current entry's question as its header text.
        this.editDoc.setHint(this.currentDoc.getQuestion());
        this.loadImages();
        this.timer = new Timer();
        this.timer.scheduleAtFixedRate(new RepaintTask(), 10000, 2000);
    }

    /**
     * Moves every element of src to the end of dest, leaving src empty, and returns dest; wrapText
     * calls it as appendAll(newRow, rows) to put a row in front of the rows built so far.
     */
    private Vector appendAll(Vector dest, Vector src) {
        while (!src.isEmpty()) {
            dest.addElement(src.firstElement());
            src.removeElementAt(0);
        }
        return dest;
    }

    /**
     * The last spec's page is the highest page used after layout; null or empty gives -1, so
     * callers can add 1 and land on page 0.
     */
    private int lastPageOf(Vector specs) {
        if (specs == null || specs.isEmpty()) {
            return -1;
        }
        return ((FieldSpec)specs.lastElement()).page;
    }

    /**
     * Drops both layouts so the next onPaint rebuilds them for the new entry, returns both views
     * to their first page and clears pendingAction so that answers can be given again.
     */
    private void resetPages() {
        if (this.pages != null) {
            this.pages.removeAllElements();
        }
        if (this.editPages != null) {
            this.editPages.removeAllElements();
        }
        this.pages = null;
        this.editPages = null;
        this.scrollPos = 0;
        this.editScrollPos = 0;
        this.pendingAction = -1;
    }

    /**
     * Lays out one view: header text from the hint, then the numbered answers. Stores where
     * the image page, the answer page, the blank lines above the answers and the last page fall,
     * and returns an empty list on any failure, so a failed layout is not run again on each paint.
     */
    private Vector layoutPages(boolean isEditMode) {
        Vector textSpecs;
        int scrollMaxValue;
        int scrollStartPage;
        if (!isEditMode) {
            // Only the question view's layout starts playback on the memo channel, so it plays
            // each time a new entry is laid out.
            this.soundPlayer.play(SoundPlayer.CHANNEL_MEMO, -1);
        }
        MessageRecord record = isEditMode ? this.editDoc : this.currentDoc;
        scrollStartPage = -1;
        scrollMaxValue = -1;
        int answerStartPage = -1;
        int blankLinesValue = -1;
        int blankOffset = -1;
        try {
            byte[] rawPayload;
            Vector headerSpecs;
            // A missing or empty hint gives no header, so the image and the answers start from
            // page 0.
            if (record.getHint() == null || record.getHint().length == 0) {
                headerSpecs = new Vector();
            } else {
                rawPayload = record.getHint();
                ByteArrayInputStream stream = new ByteArrayInputStream(rawPayload);
                TreeParser parser = new TreeParser(stream);
                Vector payloadSpecs = new Vector();
                parser.parse(payloadSpecs);
                // Parsed runs are cut into words before wrapping, so that reflow can move whole
                // ASCII words and break other text at any character.
                headerSpecs = this.splitWords(payloadSpecs);
                this.reflow(headerSpecs);
                this.lastPageOf(headerSpecs);
            }
            // The image gets its own page right after the header; with no header lastPageOf gives
            // -1 and the image lands on page 0.
            if (record.hasBlob(0)) {
                scrollStartPage = this.lastPageOf(headerSpecs) + 1;
            }
            Vector answerSpecs = this.wrapText(record);
            this.reflow(answerSpecs);
            // Lines used on the header's last page, taken from the last spec's line; answerPages
            // is the total line count of the answer block across all its pages.
            int headerPages = headerSpecs.isEmpty() ? 0 : ((FieldSpec)headerSpecs.lastElement()).line + 1;
            int answerPages = answerSpecs.isEmpty() ? 0 : ((FieldSpec)answerSpecs.lastElement()).page * this.linesPerPage + ((FieldSpec)answerSpecs.lastElement()).line + 1;
            if (answerSpecs != null && !answerSpecs.isEmpty()) {
                if (record.hasBlob(0)) {
                    answerStartPage = scrollStartPage + 1;
                    blankLinesValue = answerPages >= this.linesPerPage ? 0 : this.linesPerPage - answerPages;
                    int i = 0;
                    while (i < blankLinesValue) {
                        answerSpecs.insertElementAt(new FieldSpec("\n", 0, 0, 0, false, false, false), 0);
                        ++i;
                    }
                    answerSpecs.insertElementAt(new FieldSpec("\f", 0, 0, 0, false, false, false), 0);
                    if (headerSpecs != null && !headerSpecs.isEmpty()) {
                        answerSpecs.insertElementAt(new FieldSpec("\f", 0, 0, 0, false, false, false), 0);
                    }
                } else if (!(record.hasBlob(0) || headerPages % this.linesPerPage == 0 || headerPages % this.linesPerPage + answerPages > this.linesPerPage)) {
                    answerStartPage = headerSpecs != null && !headerSpecs.isEmpty() ? this.lastPageOf(headerSpecs) : 0;
                    int i;
                    blankLinesValue = this.linesPerPage - answerPages;
                    int remaining = blankLinesValue - (headerPages % this.linesPerPage - 1);
                    i = 0;
                    while (i < remaining) {
                        answerSpecs.insertElementAt(new FieldSpec("\n", 0, 0, 0, false, false, false), 0);
                        ++i;
                    }
                } else if (!record.hasBlob(0) && (headerPages % this.linesPerPage == 0 || headerPages % this.linesPerPage + answerPages > this.linesPerPage)) {
                    int i;
                    answerStartPage = this.lastPageOf(headerSpecs) + 1;
                    blankLinesValue = answerPages >= this.linesPerPage ? 0 : this.linesPerPage - answerPages;
                    i = 0;
                    while (i < blankLinesValue) {
                        answerSpecs.insertElementAt(new FieldSpec("\n", 0, 0, 0, false, false, false), 0);
                        ++i;
                    }
                    if (headerSpecs != null && !headerSpecs.isEmpty()) {
                        answerSpecs.insertElementAt(new FieldSpec("\f", 0, 0, 0, false, false, false), 0);
                    }
                }
            }
            // The first answer spec takes the header's last position, so assignPositions continues
            // counting from there and the first inserted marker steps past the header's last line
            // or page.
            if (answerSpecs != null && !answerSpecs.isEmpty()) {
                if (headerSpecs != null && !headerSpecs.isEmpty()) {
                    FieldSpec headerLast = (FieldSpec)headerSpecs.lastElement();
                    FieldSpec answerFirst = (FieldSpec)answerSpecs.firstElement();
                    answerFirst.page = headerLast.page;
                    answerFirst.line = headerLast.line;
                } else if (headerSpecs == null || headerSpecs.isEmpty()) {
                    FieldSpec answerFirst = (FieldSpec)answerSpecs.firstElement();
                    answerFirst.page = 0;
                    answerFirst.line = 0;
                }
            }
            this.assignPositions(answerSpecs);
            textSpecs = this.appendAll(headerSpecs, answerSpecs);
            // With answers, the scroll range ends at the last answer page; with only an image it
            // ends at the image page; otherwise it ends at the header's last page, or is -1 when
            // nothing was laid out.
            if (answerStartPage != -1) {
                scrollMaxValue = this.lastPageOf(textSpecs);
            } else if (scrollStartPage != -1) {
                scrollMaxValue = scrollStartPage;
            } else {
                scrollMaxValue = this.lastPageOf(textSpecs);
            }
            if (isEditMode) {
                this.editPageStart = scrollStartPage;
                this.editSelectionPage = answerStartPage;
                this.editBlankLines = blankLinesValue;
                this.editScrollMax = scrollMaxValue;
            } else {
                this.pageStart = scrollStartPage;
                this.selectionPage = answerStartPage;
                this.blankLines = blankLinesValue;
                this.scrollMax = scrollMaxValue;
            }
        }
        catch (Exception e) {
            // A parse or layout exception leaves this view's stored page fields as they were
            // before the call.
            return new Vector();
        }
        return textSpecs;
    }

    /**
     * Builds the answer rows back to front as numbered labels "k. text". Walking down from the
     * last index, two neighbours share a row when their widths plus a two-space gap fit lineWidth,
     * and the right-hand label is then padded with leading spaces to reach the right edge. Each
     * spec's red field holds index - 255, so drawText can recover the answer index as red + 255.
     * Rows are separated by "\n" specs.
     */
    private Vector wrapText(MessageRecord record) {
        if (record.getCandidateCount() <= 0) {
            return new Vector();
        }
        int n = this.font.stringWidth("  ");
        Vector rows = new Vector();
        String[] labels = new String[record.getCandidateCount()];
        // With 3 answers, indices 2 and 1 pair first and index 0 is left alone, giving the rows
        // "1. a" and then "2. b   3. c"; with an odd count the first answer sits alone on the top
        // row.
        int i = record.getCandidateCount() - 1;
        while (i >= 0) {
            labels[i] = String.valueOf(i + 1) + ". " + record.getLabel(i);
            if (i > 0) {
                labels[i - 1] = String.valueOf(i) + ". " + record.getLabel(i - 1);
                int pairWidth = this.font.stringWidth(labels[i]) + this.font.stringWidth(labels[i - 1]) + n;
                if (pairWidth <= this.lineWidth) {
                    // Number of spaces that fit in the leftover width; for example lineWidth 120,
                    // a pair width of 90 and a space width of 3 give 10 spaces.
                    int remaining = (this.lineWidth - pairWidth) / this.spaceWidth;
                    int ii = 0;
                    while (ii < remaining) {
                        labels[i] = ' ' + labels[i];
                        ++ii;
                    }
                    Vector pair = new Vector();
                    pair.addElement(new FieldSpec(labels[i], i - 255, 0, 0, false, false, false));
                    // Prepends the right-hand label, then the newline and the left-hand label, so
                    // the row reads newline, left, right ahead of all later rows.
                    rows = this.appendAll(pair, rows);
                    pair = new Vector();
                    pair.addElement(new FieldSpec(labels[i - 1], i - 256, 0, 0, false, false, false));
                    pair.insertElementAt(new FieldSpec("\n", 0, 0, 0, false, false, false), 0);
                    rows = this.appendAll(pair, rows);
                    i -= 2;
                    continue;
                }
            }
            Vector row = new Vector();
            row.addElement(new FieldSpec(labels[i], i - 255, 0, 0, false, false, false));
            row.insertElementAt(new FieldSpec("\n", 0, 0, 0, false, false, false), 0);
            rows = this.appendAll(row, rows);
            --i;
        }
        // Every row is built with a newline in front, so the list starts with one here, and a
        // candidate count above 0 guarantees that at least one row exists.
        rows.removeElementAt(0);
        return rows;
    }

    /**
     * Draws the current page of one view. On the image page only the picture is drawn. Otherwise a
     * navy band is painted behind the answer area, and then the specs are walked in page order,
     * starting a new line at x 3 and y 8 + line * lineHeight whenever the line changes. Answer
     * text is yellow, and other runs use their own colour and style.
     */
    private void drawText(Graphics g, boolean isEditMode) {
        Vector specs;
        int pageStartOffset;
        int selectionStartPage;
        int blankLineCount;
        int maxOffset;
        int currentOffset;
        specs = isEditMode ? this.editPages : this.pages;
        MessageRecord record = isEditMode ? this.editDoc : this.currentDoc;
        pageStartOffset = isEditMode ? this.editPageStart : this.pageStart;
        selectionStartPage = isEditMode ? this.editSelectionPage : this.selectionPage;
        blankLineCount = isEditMode ? this.editBlankLines : this.blankLines;
        maxOffset = isEditMode ? this.editScrollMax : this.scrollMax;
        currentOffset = isEditMode ? this.editScrollPos : this.scrollPos;
        if (g == null) return;
        if (specs == null) {
            return;
        }
        if (record == null) {
            return;
        }
        // If maxOffset is -1 the clamped value is -1, and no spec matches that page.
        currentOffset = Math.min(Math.max(currentOffset, 0), maxOffset);
        // Errors while drawing, such as an image that cannot be decoded, are swallowed and leave
        // the page partly drawn.
        try {
            // The image is decoded from blob 0 on every paint of its page, and System.gc runs
            // first to free memory for the decode.
            if (currentOffset == pageStartOffset && record.hasBlob(0)) {
                System.gc();
                g.drawImage(Image.createImage(record.getBlob(0), 0, record.getBlob(0).length), this.lineWidth / 2, this.canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            int lineHeight = Font.getDefaultFont().getHeight();
            int xPos = 0;
            int yPos = 0;
            int line = -1;
            if (selectionStartPage != -1 && currentOffset >= selectionStartPage) {
                int blankCount = blankLineCount;
                // The band covers the answer rows: linesPerPage - blankLines rows below the blank
                // lines, or, when the answers overflow a page (blankLines 0) and this is the last
                // page, only the rows used there, so a last line of 4 gives 5 rows.
                int selectedLineHeight = blankLineCount == 0 && currentOffset == maxOffset ? ((FieldSpec)specs.lastElement()).line + 1 : this.linesPerPage - blankLineCount;
                g.setColor(0, 0, 128);
                g.fillRect(0, 8 + lineHeight * blankCount, this.textCanvas.getWidth(), lineHeight * selectedLineHeight);
            }
            boolean drawXCursor = false;
            int xStartX = -1;
            int xStartY = -1;
            int xEndX = -1;
            int xEndY = -1;
            for (int i = 0; i < specs.size(); ++i) {
                Font font;
                FieldSpec spec = (FieldSpec)specs.elementAt(i);
                // Specs are in page order, so earlier pages are skipped and the loop stops at the
                // first spec of a later page.
                if (spec.page < currentOffset) continue;
                if (spec.page > currentOffset) break;
                if (spec.text.equals("\f") || spec.text.equals("\n")) continue;
                if (line != spec.line) {
                    line = spec.line;
                    xPos = 3;
                    yPos = 8 + spec.line * lineHeight;
                }
                // Answer text is any spec after the answer page, or on that page at or below the
                // blank lines; spec.red + 255 turns the stored value back into the answer index
                // set by wrapText.
                if (selectionStartPage != -1 && spec.page > selectionStartPage || selectionStartPage != -1 && spec.page == selectionStartPage && spec.line >= blankLineCount) {
                    int pendingScore = spec.red + 255;
                    g.setColor(255, 255, 0);
                    // Once an answer is pending, only the chosen answer (except when giving up,
                    // -3) and the correct one, whose index is getAnswer(), stay yellow. The
                    // rest are drawn navy on the navy band and so disappear. pendingScore is never
                    // negative here, so after a correct choice (-2) only that answer remains.
                    if (this.pendingAction != -1) {
                        if (this.pendingAction != -3 && this.pendingAction == pendingScore || pendingScore == record.getAnswer()) {
                            // cross out the chosen answer when it is not the right one
                            if (this.pendingAction == pendingScore && pendingScore != record.getAnswer()) {
                                // When reflow has split a label into several specs, the first
                                // piece sets the top-left start corner and each later piece moves
                                // the end corner, so one cross spans the whole label.
                                if (drawXCursor) {
                                    xEndX = xPos + this.fontFor(spec).stringWidth(spec.text);
                                    xEndY = yPos + Font.getDefaultFont().getHeight();
                                } else {
                                    drawXCursor = true;
                                    xStartX = xPos;
                                    xStartY = yPos;
                                    xEndX = xPos + this.fontFor(spec).stringWidth(spec.text);
                                    xEndY = yPos + Font.getDefaultFont().getHeight();
                                }
                            }
                        } else {
                            g.setColor(0, 0, 128);
                        }
                    }
                    font = this.fontFor(spec);
                    g.setFont(font);
                    // Anchor 20 is TOP | LEFT.
                    g.drawString(spec.text, xPos, yPos, 20);
                    xPos += font.stringWidth(spec.text);
                    continue;
                }
                g.setColor(spec.red, spec.green, spec.blue);
                font = this.fontFor(spec);
                g.setFont(font);
                g.drawString(spec.text, xPos, yPos, 20);
                xPos += font.stringWidth(spec.text);
            }
            // Two red diagonals across the collected box cross out the chosen answer.
            if (drawXCursor) {
                g.setColor(255, 0, 0);
                g.drawLine(xStartX, xStartY, xEndX, xEndY);
                g.drawLine(xStartX, xEndY, xEndX, xStartY);
            }
            g.setColor(255, 255, 0);
        }
        catch (Exception exception) {}
    }

    /**
     * Scores the pick: -2 (correct) adds level * 10 + timeoutSeconds, and any other value
     * subtracts level * 5, so level 3 with 7 seconds left gives +37 and a wrong pick at that level
     * gives -15. Callers zero timeoutSeconds before any pick that is not correct.
     */
    private void selectAnswer(int score) {
        switch (score) {
            case -2: {
                this.soundPlayer.play(SoundPlayer.CHANNEL_YES, 1);
                this.vibrator.vibrateFor(100, 1);
                this.bookStore.setScore(this.bookStore.getScore() + this.currentDoc.getLevel() * 10 + this.currentDoc.timeoutSeconds);
                break;
            }
            default: {
                this.soundPlayer.play(SoundPlayer.CHANNEL_NO, 1);
                this.vibrator.vibrateFor(100, 2);
                this.bookStore.setScore(this.bookStore.getScore() - this.currentDoc.getLevel() * 5);
            }
        }
        // pendingAction is set before the repaint so drawText reveals the result; callSerially
        // runs run() on the display thread after pending repaints are serviced.
        this.pendingAction = score;
        this.textCanvas.repaint();
        Display.getDisplay(this.midlet).callSerially(this);
    }

    /**
     * Gives each spec the position reached so far, starting from the first spec's own page and
     * line. A marker is placed on the line or page it closes before the position advances.
     */
    private void assignPositions(Vector specs) {
        if (specs == null || specs.isEmpty()) {
            return;
        }
        FieldSpec first = (FieldSpec)specs.elementAt(0);
        int page = first.page;
        int line = first.line;
        int count = specs.size();
        int i = 0;
        while (i < count) {
            FieldSpec entry = (FieldSpec)specs.elementAt(i);
            entry.page = page;
            entry.line = line;
            if (entry.text.equals("\f")) {
                ++page;
                line = 0;
            } else if (entry.text.equals("\n")) {
                ++line;
            }
            ++i;
        }
    }

    /**
     * Key 0 and the end of the entries lead here. In the second view it returns to the question
     * canvas. With an answer pending, it skips the wait and loads the store's next entry without
     * calling advance, rotate or rewind. Otherwise it stops the timer and the sound and goes back
     * to the menu.
     */
    public void onCommand() {
        if (this.editMode) {
            this.editMode = !this.editMode;
            Display.getDisplay(this.midlet).setCurrent(this.getCurrentCanvas());
            return;
        }
        if (!this.editMode && this.pendingAction != -1) {
            this.currentDoc = this.bookStore.nextEntry();
            this.editDoc.setHint(this.currentDoc.getQuestion());
            this.resetPages();
            this.getCurrentCanvas().repaint();
            return;
        }
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.soundPlayer.pause();
        ((MenuScreen)this.parentScreen).returnToMenu(true);
    }

    public Canvas getCurrentCanvas() {
        return this.editMode ? this.editCanvas : this.textCanvas;
    }

    /**
     * Maps the run's flags onto the Font style bits 1 (bold), 2 (italic) and 4 (underlined),
     * keeping the default face and size.
     */
    private Font fontFor(FieldSpec entry) {
        Font base = Font.getDefaultFont();
        int style = (entry.bold ? 1 : 0) | (entry.italic ? 2 : 0);
        style |= entry.underlined ? 4 : 0;
        return Font.getFont(base.getFace(), style, base.getSize());
    }

    /**
     * Returns the most recently constructed canvas, or null before the first one.
     */
    public static TextReaderCanvas getInstance() {
        return instance;
    }

    /**
     * Loads the images for the timer bar segments; a failed load leaves the field null.
     */
    private void loadImages() {
        try {
            this.barImage = Image.createImage("/bar.png");
            this.barImageDim = Image.createImage("/bar2.png");
        }
        catch (Exception e) {
        }
    }

    /**
     * The key codes are the MIDP keypad codes: 42 for star, 35 for pound, and 48 to 57 for the
     * digits 0 to 9. Any other key is mapped to a game action that scrolls the active view.
     */
    public void onKeyPressed(int keyCode) {
        Canvas canvas = this.getCurrentCanvas();
        MessageRecord record = this.editMode ? this.editDoc : this.currentDoc;
        int selectionStart = this.editMode ? this.editSelectionPage : this.selectionPage;
        int maxScroll = this.editMode ? this.editScrollMax : this.scrollMax;
        int currentScroll = this.editMode ? this.editScrollPos : this.scrollPos;
        switch (keyCode) {
            // Star gives up, but only in the question view, on or after the answer page, and with
            // no answer pending; it forfeits the remaining time.
            case 42: {
                if ((this.editMode || this.pendingAction != -1) || currentScroll < selectionStart) break;
                this.currentDoc.timeoutSeconds = 0;
                this.selectAnswer(-3);
                return;
            }
            case 35: {
                if (this.editMode) {
                    return;
                }
                // Pound joins the trimmed text of every laid-out spec, separated by spaces, and
                // hands it with a fixed prompt to the menu's text input 1.
                String content = "";
                int i = 0;
                while (i < this.pages.size()) {
                    content = content + ((FieldSpec)this.pages.elementAt(i)).text.trim() + ' ';
                    ++i;
                }
                ((MenuScreen)this.parentScreen).showTextInput(1, "\u5bc4\u7d66\u670b\u53cb", "\u8acb\u554f\u9019\u984c:\n" + content);
                return;
            }
            case 48: {
                this.onCommand();
                return;
            }
            case 49: 
            case 50: 
            case 51: 
            case 52: {
                // Digits 1 to 4 choose answer keyCode - 49, and the digit must not exceed
                // getCandidateCount(). Only a correct answer keeps timeoutSeconds, which
                // selectAnswer adds to the score.
                if ((this.editMode || this.pendingAction != -1) || currentScroll < selectionStart || keyCode - 48 > record.getCandidateCount()) break;
                // Digit d stands for answer index d - 1, the numbering getAnswer() uses, so key 50
                // ('2') is index 1.
                if (keyCode - 48 - 1 == record.getAnswer()) {
                    this.selectAnswer(-2);
                    return;
                }
                // A wrong pick also clears the store's active flag before scoring.
                this.bookStore.active = false;
                this.currentDoc.timeoutSeconds = 0;
                this.selectAnswer(keyCode - 48 - 1);
                return;
            }
            // Key 5 switches views and zeroes the time bonus. Doing this before answering also
            // sets the level to 0, so a later correct answer scores 0 + 0 and a wrong one loses
            // nothing.
            case 53: {
                this.editMode = !this.editMode;
                this.currentDoc.timeoutSeconds = 0;
                Display.getDisplay(this.midlet).setCurrent(this.getCurrentCanvas());
                if (this.pendingAction != -1) return;
                this.currentDoc.setLevel(0);
                return;
            }
            // Keys 6 to 9 are swallowed so they never reach the game-action mapping below.
            case 54: 
            case 55: 
            case 56: 
            case 57: {
                return;
            }
            default: {
                switch (canvas.getGameAction(keyCode)) {
                    // Game action 1 is UP and 6 is DOWN; each moves one page, staying between 0
                    // and the view's scroll maximum, and writes the result back to that view's own
                    // field.
                    case 1: {
                        if (currentScroll <= 0) return;
                        --currentScroll;
                        if (this.editMode) {
                            this.editScrollPos = currentScroll;
                        } else {
                            this.scrollPos = currentScroll;
                        }
                        canvas.repaint();
                        return;
                    }
                    case 6: {
                        if (currentScroll >= maxScroll) return;
                        ++currentScroll;
                        if (this.editMode) {
                            this.editScrollPos = currentScroll;
                        } else {
                            this.scrollPos = currentScroll;
                        }
                        canvas.repaint();
                    }
                }
            }
        }
    }

    public void onKeyReleased(int keyCode) {
    }

    private void reflow(Vector entries) {
        if (entries == null) {
            return;
        }
        int i = 0;
        while (i < entries.size()) {
            FieldSpec entry = (FieldSpec)entries.elementAt(i);
            if (entry.text.equals("\n")) {
                if (i != entries.size() - 1) {
                    FieldSpec next = (FieldSpec)entries.elementAt(i + 1);
                    next.page = entry.page;
                    next.line = entry.line + 1;
                }
                ++i;
                continue;
            }
            if (entry.text.equals("\f")) {
                if (i != entries.size() - 1) {
                    FieldSpec next = (FieldSpec)entries.elementAt(i + 1);
                    next.page = entry.page + 1;
                    next.line = 0;
                }
                ++i;
                continue;
            }
            entry.page += entry.line / this.linesPerPage;
            entry.line %= this.linesPerPage;
            Font font = this.fontFor(entry);
            int lineWidth = font.stringWidth(entry.text);
            // A single class 2 run wider than the line is cut at the first character whose prefix
            // reaches lineWidth; the loop ends because the whole text is wider than the line. The
            // local lineWidth then holds that prefix width, which is at least the line width, so
            // the tail that follows cannot join this line and moves to the next one.
            if (lineWidth > this.lineWidth && this.charClass(entry.text.charAt(0)) == 2) {
                int splitIndex = -1;
                do {
                    ++splitIndex;
                } while ((lineWidth = font.stringWidth(entry.text.substring(0, splitIndex + 1))) < this.lineWidth);
                FieldSpec first = new FieldSpec(entry.text.substring(0, splitIndex), entry.red, entry.green, entry.blue, entry.bold, entry.italic, entry.underlined);
                first.page = entry.page;
                first.line = entry.line;
                FieldSpec second = new FieldSpec(entry.text.substring(splitIndex), entry.red, entry.green, entry.blue, entry.bold, entry.italic, entry.underlined);
                second.line = entry.page;
                second.line = entry.line;
                entries.insertElementAt(first, i);
                entries.insertElementAt(second, i + 1);
                entries.removeElementAt(i + 2);
            }
            // j walks the specs that follow on the same line, and the outer loop resumes at j,
            // which is the spec that starts the next line.
            int j = i + 1;
            while (j < entries.size()) {
                FieldSpec next = (FieldSpec)entries.elementAt(j);
                next.page = entry.page;
                next.line = entry.line;
                if (next.text.equals("\n")) {
                    if (j != entries.size() - 1) {
                        FieldSpec after = (FieldSpec)entries.elementAt(j + 1);
                        after.page = next.page;
                        after.line = next.line + 1;
                    }
                    ++j;
                    break;
                }
                if (next.text.equals("\f")) {
                    if (j != entries.size() - 1) {
                        FieldSpec after = (FieldSpec)entries.elementAt(j + 1);
                        after.page = next.page + 1;
                        after.line = 0;
                    }
                    ++j;
                    break;
                }
                next.page = next.line / this.linesPerPage;
                next.line %= this.linesPerPage;
                Font nextFont = this.fontFor(next);
                // A spec fits only while the line stays strictly narrower than lineWidth, so a
                // line that would reach exactly that width moves the spec on.
                if (lineWidth + nextFont.stringWidth(next.text) < this.lineWidth) {
                    lineWidth += nextFont.stringWidth(next.text);
                    next.page = entry.page;
                    next.line = entry.line;
                    ++j;
                    continue;
                }
                // The head grows while it still fits after the width used so far; this ends within
                // the text because the whole run did not fit. A zero-length head moves the run
                // whole to the next line.
                if (this.charClass(next.text.charAt(0)) == 2) {
                    int splitIndex = -1;
                    do {
                        ++splitIndex;
                    } while (lineWidth + nextFont.stringWidth(next.text.substring(0, splitIndex + 1)) < this.lineWidth);
                    if (splitIndex > 0) {
                        FieldSpec beforeMerge = new FieldSpec(next.text.substring(0, splitIndex), next.red, next.green, next.blue, next.bold, next.italic, next.underlined);
                        beforeMerge.page = entry.page;
                        beforeMerge.line = entry.line;
                        FieldSpec afterMerge = new FieldSpec(next.text.substring(splitIndex), next.red, next.green, next.blue, next.bold, next.italic, next.underlined);
                        afterMerge.page = entry.page;
                        afterMerge.line = entry.line + 1;
                        // The spec is replaced by its head on this line and its tail on the next;
                        // j then points at the tail, which ends this line and starts the next pass
                        // of the outer loop.
                        entries.insertElementAt(beforeMerge, j);
                        entries.insertElementAt(afterMerge, j + 1);
                        entries.removeElementAt(j + 2);
                        ++j;
                    } else if (splitIndex <= 0) {
                        next.page = entry.page;
                        next.line = entry.line + 1;
                    }
                } else if (this.charClass(next.text.charAt(0)) != 2) {
                    next.page = entry.page;
                    next.line = entry.line + 1;
                }
                break;
            }
            i = j;
        }
    }

    /**
     * Paints a cream background, lays out the active view on its first paint after resetPages, and
     * then draws the timer bar, the page text and the footer, in that order.
     */
    public void onPaint(Graphics graphics) {
        graphics.setColor(255, 255, 225);
        graphics.fillRect(0, 0, this.textCanvas.getWidth(), this.textCanvas.getHeight());
        if (!this.editMode && this.pages == null) {
            this.pages = this.layoutPages(this.editMode);
        } else if (this.editMode && this.editPages == null) {
            this.editPages = this.layoutPages(this.editMode);
        }
        this.drawProgressBar(graphics, this.editMode);
        this.drawText(graphics, this.editMode);
        this.drawFooter(graphics, this.editMode);
    }

    public void onHideNotify() {
    }

    /**
     * Class 0 is a space or newline, class 1 is the listed ASCII letters, digits and symbols plus
     * backspace, and class 2 is everything else. splitWords and reflow keep class 1 runs together
     * as words and may break class 2 text between any two characters.
     */
    private int charClass(char ch) {
        String whitespace = " \n";
        String punctuation = "\b`0123456789-=~!@#$%^&*()_+ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz[]\\{}|;':\",./<>?";
        if (whitespace.indexOf(ch) != -1) {
            return 0;
        }
        if (punctuation.indexOf(ch) != -1) {
            return 1;
        }
        return 2;
    }

    /**
     * The footer is a 16-pixel strip with a round white marker in the middle, and the score is
     * hidden in the second view and while an answer is pending. Anchor 36 is BOTTOM | LEFT and
     * anchor 40 is BOTTOM | RIGHT.
     */
    private void drawFooter(Graphics g, boolean isEditMode) {
        int maxScroll = isEditMode ? this.editScrollMax : this.scrollMax;
        int currentScroll = isEditMode ? this.editScrollPos : this.scrollPos;
        g.setColor(225, 225, 225);
        g.fillRect(0, this.textCanvas.getHeight() - 16, this.textCanvas.getWidth(), 16);
        g.setColor(255, 255, 255);
        g.fillRoundRect(this.textCanvas.getWidth() / 2 - 8, this.textCanvas.getHeight() - 16, 16, 16, 16, 16);
        try {
            Image img;
            g.setColor(0, 0, 255);
            g.setFont(Font.getFont(0, 0, 8));
            g.drawString(isEditMode || this.pendingAction != -1 ? "" : String.valueOf(this.bookStore.getScore()), 0, this.textCanvas.getHeight() - 1, 36);
            g.drawString(isEditMode ? "\u63095\u5207\u63db" : "\u63090\u9000\u51fa", this.textCanvas.getWidth() - 1, this.textCanvas.getHeight() - 1, 40);
            // The up arrow appears when an earlier page exists, and the down arrow when a later
            // one does.
            if (currentScroll > 0 && (img = this.midlet.pieceDownUp) != null) {
                g.drawImage(img, this.textCanvas.getWidth() / 2 - 2, this.textCanvas.getHeight() - 16, 20);
            }
            if (currentScroll < maxScroll && (img = this.midlet.pieceDown) != null) {
                g.drawImage(img, this.textCanvas.getWidth() / 2 - 2, this.textCanvas.getHeight(), 36);
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Draws progressCount segments 3 pixels apart, ending 3 pixels from the right edge. Segment
     * numbers count down from the left, and segments numbered above timeoutSeconds use the dim
     * image, so 15 segments with 6 seconds left give 9 dim segments followed by 6 bright ones.
     */
    private void drawProgressBar(Graphics g, boolean isEditMode) {
        if (isEditMode) {
            return;
        }
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.textCanvas.getWidth(), 8);
        int xPos = this.textCanvas.getWidth() - 3 - 3 * this.progressCount;
        int i = this.progressCount;
        while (i > 0) {
            Image image = i > this.currentDoc.timeoutSeconds ? this.barImageDim : this.barImage;
            g.drawImage(image, xPos, 0, 20);
            xPos += 3;
            --i;
        }
    }

    /**
     * Runs on the display thread after selectAnswer, so the screen stays on the revealed result
     * while it sleeps. Entries of type 2 are checked first: after 3 seconds the store is rotated,
     * whatever the pick was. A wrong pick or giving up waits 2 seconds, opens the second view and
     * rewinds the store without loading a new entry. A correct pick advances the store. The type 2
     * and correct routes then load the next entry.
     */
    public void run() {
        if (this.currentDoc != null && this.currentDoc.getType() == 2) {
            try {
                Thread.sleep(3000);
            }
            catch (Exception exception) {
            }
            this.bookStore.rotate(true);
        } else if (this.pendingAction == -3 || this.pendingAction >= 0) {
            try {
                Thread.sleep(2000);
            }
            catch (Exception exception) {
            }
            this.editMode = true;
            Display.getDisplay(this.midlet).setCurrent(this.editCanvas);
            this.bookStore.rewind();
            return;
        } else {
            this.bookStore.advance();
        }
        this.currentDoc = this.bookStore.nextEntry();
        if (this.currentDoc != null) {
            this.editDoc.setHint(this.currentDoc.getQuestion());
            // resetPages forces both views to be laid out again for the new entry on the next
            // paint.
            this.resetPages();
            this.textCanvas.repaint();
            return;
        }
        // No entry is left. If this store is the session and its account id differs from that fixed
        // value, stop the timer and show dialog 73; otherwise hand over to onCommand.
        if (!this.midlet.getSession().getAccountId().equals(SessionRecord.ZERO_ID) && this.bookStore == this.midlet.getSession()) {
            if (this.timer != null) {
                this.timer.cancel();
            }
            this.menu.showDialog(this.textCanvas, this.parentScreen, 73, null, null, null);
            return;
        }
        this.onCommand();
    }

    /**
     * Cuts each run into segments with the same colour and style, splitting wherever the character
     * class changes. Class 1 and class 2 characters group into runs, while each space or newline
     * becomes its own segment, so "ab cd" gives "ab", " ", "cd", and a newline segment then works
     * as a line break in reflow. A run with empty text makes charAt throw, which layoutPages turns
     * into an empty layout.
     */
    private Vector splitWords(Vector entries) {
        if (entries == null) {
            return null;
        }
        Vector<FieldSpec> segments = new Vector<FieldSpec>();
        int i = 0;
        while (i < entries.size()) {
            FieldSpec entry = (FieldSpec)entries.elementAt(i);
            String text = new String(entry.text);
            int start = 0;
            int previousClass = this.charClass(text.charAt(start));
            int j = 1;
            while (j < text.length()) {
                int current = this.charClass(text.charAt(j));
                if (!(current == 1 && previousClass == 1 || current == 2 && previousClass == 2)) {
                    segments.addElement(new FieldSpec(text.substring(start, j), entry.red, entry.green, entry.blue, entry.bold, entry.italic, entry.underlined));
                    start = j;
                }
                previousClass = current;
                ++j;
            }
            segments.addElement(new FieldSpec(text.substring(start), entry.red, entry.green, entry.blue, entry.bold, entry.italic, entry.underlined));
            ++i;
        }
        return segments;
    }
}
