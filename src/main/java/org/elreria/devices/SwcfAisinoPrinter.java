/*
 * Renders receipt lines into a shared Android bitmap, queues finished bitmaps, and sends them to
 * the printer through PrinterApi. Text and separators are drawn into the static _bmp, and
 * swcfPrintBufferAndInversion copies it into the per-instance queue bitmapArray and then discards
 * it. Image files are decoded straight into the same queue. endReceipt prints the queued bitmaps
 * one job each and stops at a paper-out report, while endReceiptEx loads them all into one job;
 * both empty the queue. A draw must be flushed before endReceipt, or its text stays pending in
 * _bmp and is not printed.
 */
package org.elreria.devices;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.vanstone.trans.api.PrinterApi;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SwcfAisinoPrinter {
    private static String TAG = "SwcfAisinoPrinter";
    /**
     * Bitmap width in pixels for every rendered line; the 384 default applies until init replaces
     * it.
     */
    private int m_printerWidth = 384;
    private Typeface m_Typeface = null;
    private Context m_Context=null;
    /**
     * Alignment codes compared against the align argument of the draw methods; any other value
     * draws no text.
     */
    final private int Align_Left = 0;
    final private int Align_Right = 1;
    final private int Align_Center = 2;
    /**
     * Style codes for swcfDrawItem: 0 gives 22 px regular, 1 gives 26 px fake bold, 2 gives 24 px
     * fake bold and 3 gives 24 px regular; any other value falls back to 22 px regular.
     */
    final private int Style_Normal = 0;
    final private int Style_Double = 1;
    final private int Style_DoubleWide = 2;
    final private int Style_DoubleHeight = 3;
    /**
     * Static, so all instances share one pending line; null means nothing has been drawn since the
     * last flush, and the next draw creates it.
     */
    protected static Bitmap _bmp=null;
    /**
     * Per-instance queue of finished bitmaps in print order; entries are copies, so recycling _bmp
     * leaves them intact.
     */
    private ArrayList<Bitmap> bitmapArray=new ArrayList<Bitmap>();

    public SwcfAisinoPrinter(Context context){
        m_Context=context;
        m_Typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
    }

    /**
     * Takes effect on the next draw: the size check in the draw-item methods rebuilds a pending
     * _bmp of another width at the new width.
     */
    public void init(int printerWidth) {
        m_printerWidth = printerWidth;
    }

    /**
     * Prints one bitmap as its own job: it clears the printer buffer, loads the image, starts
     * printing and then reads the state. Nonzero API results are logged but do not stop the
     * sequence. It returns false only when the state reports paper out, which endReceipt uses to
     * stop.
     */
    private boolean printBitmap(Bitmap bmp) {
        PrinterApi.PrnClrBuff_Api();
        int iRes=PrinterApi.PrnLogo_Api(bmp);
        if(iRes!=0)SwcfUtils.LogInt("PrnLogo_Api result:", iRes);
        iRes=PrinterApi.PrnStart_Api();
        if(iRes!=0)SwcfUtils.LogInt("PrnStart_Api result:", iRes);
        {
            int state=PrinterApi.GetPrintState();
            // putInt writes big-endian, so index 3 holds the lowest byte; for state 0x00000100 the
            // bytes are {0,0,1,0} and byte 3 is zero.
            byte [] prtState= ByteBuffer.allocate(4).putInt(state).array();
            // A zero low byte of the state means the printer is out of paper
            return 0!=prtState[3];
        }
    }

    /**
     * Uses the same status decoding as printBitmap but prints nothing; it returns true when the
     * lowest state byte is zero.
     */
    public boolean isPaperOut() {
        boolean ret=false;
        int iRes = PrinterApi.GetPrintState();
        byte[] prtState = ByteBuffer.allocate(4).putInt(iRes).array();
        if (prtState[3] == 0){
            ret=true;
        }
        return ret;
    }

    /**
     * Returns true only when state byte 1 is not 0x80 and the lowest byte is nonzero. For example,
     * 0x00800001 gives bytes {0x00,0x80,0x00,0x01} and returns false, while 0x00000001 returns
     * true and logs the bytes and byte 2.
     */
    public boolean isOverheat() {
        boolean ret = false;
        int iRes = PrinterApi.GetPrintState();
        byte[] prtState = ByteBuffer.allocate(4).putInt(iRes).array();
        if ((prtState[1] & 0xFF) == 128 || prtState[3]==0) {
        }else{
            SwcfUtils.LogBytes("PrinterState:", prtState);
            SwcfUtils.LogInt("Printer Temperature:", prtState[2]);
            ret=true;
        }
        return ret;
    }


    /**
     * Prints each queued bitmap as a separate job in queue order. After the first paper-out report
     * the rest are skipped, and because the queue is cleared either way, skipped bitmaps are
     * dropped.
     */
    public void endReceipt(){
        for(Bitmap bmp:bitmapArray){
            if(!printBitmap(bmp)){
                break;
            }
        }
        bitmapArray.clear();
    }

    /**
     * Loads every queued bitmap into one printer buffer and starts a single job. A nonzero load
     * result stops loading later bitmaps, but the job still starts with whatever was loaded. The
     * queue is cleared before printing, and the paper state is not checked.
     */
    public void endReceiptEx() {
        PrinterApi.PrnClrBuff_Api();
        int iRes ;
        for (Bitmap bmp: bitmapArray) {
            iRes = PrinterApi.PrnLogo_Api(bmp);
            if (iRes != 0) {
                SwcfUtils.LogInt("PrnLogo_Api result:", iRes);
                break;
            }
        }
        bitmapArray.clear();
        iRes = PrinterApi.PrnStart_Api();
        if (iRes != 0) {
            SwcfUtils.LogInt("PrnStart_Api result:", iRes);
        }
    }

    /**
     * Draws one text line into the pending _bmp; text must not be null, and empty text returns
     * before any bitmap is created. Text always starts at the top row, and the bitmap takes this
     * line's height.
     */
    public void swcfDrawItem(String text, int align, int style, boolean isInversion){
        if(text.isEmpty())
            return;
        Paint p = new Paint();
        p.setTypeface(m_Typeface);
        int textSize=22;
        if(Style_Double == style ){
            textSize=26;
            p.setFakeBoldText(true);
        }
        if(Style_DoubleWide == style ){
            textSize=24;
            p.setFakeBoldText(true);
        }
        if(Style_DoubleHeight == style ){
            textSize=24;
        }
        p.setTextSize(textSize);
        p.setTextSkewX(0);
        p.setUnderlineText(false);
        p.setAntiAlias(true);
        p.setDither(false);

        if(isInversion){
            p.setColor(Color.WHITE);
        }else{
            p.setColor(Color.BLACK);
        }


        int width=m_printerWidth;
        // Rounds ascent and descent to whole pixels; with an ascent of -20.3 and a descent of 5.2,
        // the baseline is 20 and the height is 25.
        float baseline = (int) (-p.ascent() + 0.5f);
        int height = (int) (baseline + p.descent() + 0.5f);
        int xLeft=0;
        // Anchor x for each Paint alignment; at width 384 the center is 192 and the right edge is
        // 383, the last pixel column.
        int xCenter=width>>1;
        int xRight=width-1;


        // A fresh ARGB_8888 bitmap is transparent, so the inverted branch turns every pixel black,
        // giving a black background for white text.
        if(_bmp==null) {
            _bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            if(isInversion){
                doInvertedBitmap(_bmp);
                _bmp.eraseColor(Color.BLACK);
            }else{
                _bmp.eraseColor(Color.WHITE);
            }
        }
        if(_bmp!=null){
            // On a size mismatch, the old content is copied to the top-left of a bitmap sized for
            // this line, so rows below the new height are cut off and the old bitmap is recycled.
            // When the size matches, the background is kept even if isInversion differs from the
            // earlier draw.
            if((height!=_bmp.getHeight()) || (width!=_bmp.getWidth())){
                Bitmap resultBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                if(isInversion){
                    doInvertedBitmap(resultBmp);
                    resultBmp.eraseColor(Color.BLACK);
                }else{
                    resultBmp.eraseColor(Color.WHITE);
                }
                putOverlay(resultBmp, _bmp);
                _bmp.recycle();
                _bmp=resultBmp;
            }
        }
        Canvas canvas = new Canvas(_bmp);

        // Alignment values other than the three constants skip drawing, although the bitmap may
        // already have been created or resized.
        if(align == Align_Left){
            p.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(text, xLeft, baseline, p);
        }else if(Align_Center == align){
            p.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, xCenter, baseline, p);
        }else if(Align_Right == align){
            p.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(text, xRight, baseline, p);
        }
    }

    /**
     * Measures text in the same typeface at the given size. getTextBounds returns the tight ink
     * bounds, so leading and trailing spaces add nothing and an empty string gives 0.
     */
    public int swcfTextWindthByPixel(String text, int fontSize){
        Paint p = new Paint();
        p.setTypeface(m_Typeface);
        p.setTextSize(fontSize);
        p.setTextSkewX(0);
        p.setUnderlineText(false);
        p.setAntiAlias(true);
        p.setDither(false);
        p.setColor(Color.BLACK);
        Rect bounds = new Rect();
        p.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    /**
     * Thresholds each pixel's HSV value to pure black or white in a new RGB_565 bitmap; the source
     * bitmap is left unchanged.
     */
    private Bitmap convertToMonochrome(Bitmap bitmap) {
        // Create a new bitmap with the same dimensions as the original bitmap.
        Bitmap bwBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);

        // Loop through each pixel of the original bitmap and convert it to black or white.
        float[] hsv = new float[3];
        for (int col = 0; col < bitmap.getWidth(); col++) {
            for (int row = 0; row < bitmap.getHeight(); row++) {
                // Get the RGB color of the pixel and convert it to HSV color space.
                Color.colorToHSV(bitmap.getPixel(col, row), hsv);
                // If the pixel is darker than 50% brightness, set it to black. Otherwise, set it to white.
                if (hsv[2] > 0.5f) {
                    bwBitmap.setPixel(col, row, Color.WHITE);
                } else {
                    bwBitmap.setPixel(col, row, Color.BLACK);
                }
            }
        }

        return bwBitmap;
    }


    /**
     * Follows the same flow as swcfDrawItem, but the caller chooses the pixel size and bold comes
     * from a bold typeface rather than fake bold.
     */
    public void swcfDrawItemEx(String text, int align, int textSize, boolean isBold, boolean isInversion) {
        if (text.isEmpty())
            return;

        Paint p = new Paint();
        p.setTypeface(m_Typeface);
        p.setTextSize(textSize);
        p.setTextSkewX(0);
        p.setUnderlineText(false);
        p.setAntiAlias(true);
        p.setDither(false);

        if (isInversion) {
            p.setColor(Color.WHITE);
        } else {
            p.setColor(Color.BLACK);
        }
        if (isBold) {
            p.setTypeface(Typeface.create(m_Typeface, Typeface.BOLD));
        }

        int width = m_printerWidth;
        float baseline = (int) (-p.ascent() + 0.5f);
        int height = (int) (baseline + p.descent() + 0.5f);
        int xLeft = 0;
        int xCenter = width >> 1;
        int xRight = width - 1;

        if (_bmp == null) {
            _bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            if (isInversion) {
                doInvertedBitmap(_bmp);
                _bmp.eraseColor(Color.BLACK);
            } else {
                _bmp.eraseColor(Color.WHITE);
            }
        }

        if (_bmp != null) {
            if (height != _bmp.getHeight() || width != _bmp.getWidth()) {
                Bitmap resultBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                if (isInversion) {
                    doInvertedBitmap(resultBmp);
                    resultBmp.eraseColor(Color.BLACK);
                } else {
                    resultBmp.eraseColor(Color.WHITE);
                }
                putOverlay(resultBmp, _bmp);
                _bmp.recycle();
                _bmp = resultBmp;
            }
        }

        Canvas canvas = new Canvas(_bmp);

        if (align == Align_Left) {
            p.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(text, xLeft, baseline, p);
        } else if (Align_Center == align) {
            p.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, xCenter, baseline, p);
        } else if (Align_Right == align) {
            p.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(text, xRight, baseline, p);
        }
    }

    /**
     * Grows the pending bitmap by 2 × height rows and centres a stroke 2 × height wide on y =
     * curHeight, so only height rows are painted. With height 2 and a 30-row bitmap, the result
     * has 34 rows, rows 32–33 are painted and rows 30–31 stay transparent. With no pending bitmap,
     * the line sits at y = 0 and paints the top height rows.
     */
    public void swcfDrawSeparator(int height, boolean isInversion) {
        int separatorHeight = height * 2;
        int curHeight = 0;
        if (_bmp == null) {
            _bmp = Bitmap.createBitmap(m_printerWidth, separatorHeight, Bitmap.Config.ARGB_8888);
        } else {
            curHeight = _bmp.getHeight() + separatorHeight;
            Bitmap resultBmp = Bitmap.createBitmap(m_printerWidth, curHeight, Bitmap.Config.ARGB_8888);
            putOverlay(resultBmp, _bmp);
            _bmp.recycle();
            _bmp = resultBmp;
        }

        Paint p = new Paint();
        p.setStrokeWidth(separatorHeight);
        if (isInversion) {
            p.setColor(Color.WHITE);
        } else
            p.setColor(Color.BLACK);
        Canvas canvas = new Canvas(_bmp);
        canvas.drawLine(0, curHeight, m_printerWidth, curHeight, p);
    }

    protected void putOverlay(Bitmap bitmap, Bitmap overlay) {

        Canvas canvas = new Canvas(bitmap);
        // Draws the overlay at the top-left corner; any pixels beyond the target's size are
        // clipped.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(overlay, 0, 0, paint);
    }

    /**
     * Visits every pixel with getPixel and setPixel, so the cost grows with width × height.
     */
    private void doInvertedBitmap(Bitmap bm) {
        {
            int color;
            for (int x = 0; x < bm.getWidth(); x++) {
                for (int y = 0; y < bm.getHeight(); y++) {
                    color = bm.getPixel(x, y);
                    // Transparent pixels become black, all others white
                    if (color == Color.TRANSPARENT) {
                        bm.setPixel(x, y, Color.BLACK);
                    } else {
                        bm.setPixel(x, y, Color.WHITE);
                    }
                }
            }
        }
    }
    /**
     * Recycles the pending bitmap and clears the reference so the next draw starts a new one.
     */
    private void swcfPrepareBitmap(){
        if(_bmp!=null){
            _bmp.recycle();
        }
        _bmp=null;
    }
    
    /**
     * Flushes the pending line into the queue, copying before recycling because recycling frees
     * the original's pixels; with nothing pending it does nothing.
     */
    public void swcfPrintBufferAndInversion(){
        if(_bmp!=null){
            bitmapArray.add(_bmp.copy(_bmp.getConfig(),true));
            swcfPrepareBitmap();
        }
    }

    /**
     * Queues an image file, flushing any pending text first so print order is kept. A file that
     * fails to decode leaves the pending text in place, and exceptions are logged rather than
     * thrown.
     */
    public void swcfPrintImage(String fileName) {
        Bitmap bmpImage = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bmpImage = BitmapFactory.decodeFile(fileName, options);
            if (null != bmpImage) {
                if (_bmp != null)
                    swcfPrintBufferAndInversion();
                bitmapArray.add(bmpImage.copy(bmpImage.getConfig(), true));
            }
        } catch (Exception e) {
            SwcfUtils.LogString("Exception(swcfPrintImage)", e.toString());
        }
    }

    /**
     * Pending text in _bmp is not queued here. boolIsStart drops whatever is queued, and boolIsEnd
     * prints the queue through endReceipt. A file that cannot be decoded queues nothing.
     */
    public void swcfPrintPNGFile(String fileName, boolean boolIsStart, boolean boolIsEnd) {
        // Decodes with default options, whereas swcfPrintImage requests ARGB_8888.
        Bitmap bmpImage = BitmapFactory.decodeFile(fileName);
        if(boolIsStart){
            bitmapArray.clear();
        }
        if(bmpImage!=null){
            bitmapArray.add(bmpImage.copy(bmpImage.getConfig(), true));
        }
        if(boolIsEnd){
            endReceipt();
        }
    }

    /**
     * Sample sequence in the expected call order: draw, flush, queue an image, then endReceipt.
     * The second receipt draws three items before a single flush, so they share one bitmap whose
     * height follows the last item.
     */
    private void demoSwcfReal() {
        SwcfUtils.LogString("demoSwcfReal", "begin");
        swcfDrawItem("1*****begin*****", Align_Center, Style_Normal, false);
        swcfPrintBufferAndInversion();
        swcfPrintImage("01.bmp");

        swcfDrawItem("Кириллица", Align_Left, Style_Normal, false);
        swcfPrintBufferAndInversion();
        swcfPrintImage("01.bmp");

        swcfDrawItem("LineA1", Align_Left, Style_Normal, false);
        swcfPrintBufferAndInversion();
        swcfPrintImage("01.bmp");

        swcfDrawItem("LineA2", Align_Center, Style_Normal, false);
        swcfPrintBufferAndInversion();
        swcfPrintImage("01.bmp");

        swcfDrawItem("LineA3", Align_Right, Style_Normal, false);
        swcfPrintBufferAndInversion();
        swcfPrintImage("01.bmp");

        swcfDrawItem("LineB", Align_Center, Style_Double, false);
        swcfPrintBufferAndInversion();
        swcfPrintImage("01.bmp");

        swcfDrawItem("LineC", Align_Center, Style_Double, true);
        swcfPrintBufferAndInversion();
        swcfPrintImage("01.bmp");

        swcfDrawItem("1*****end*****", Align_Center, Style_Normal, false);
        swcfPrintBufferAndInversion();
        swcfPrintImage("01.bmp");

        endReceipt();

        swcfDrawItem("2*****begin*****", Align_Center, Style_Normal, false);
        swcfPrintBufferAndInversion();
        swcfPrintImage("01.bmp");

        swcfDrawItem("LineA1", Align_Left, Style_Normal, false);
        swcfDrawItem("LineA2", Align_Center, Style_Double, false);
        swcfDrawItem("LineA3", Align_Right, Style_Normal, false);
        swcfPrintBufferAndInversion();
        swcfPrintImage("01.bmp");

        swcfDrawItem("LineA4", Align_Left, Style_Double, false);
        swcfPrintBufferAndInversion();
        swcfPrintImage("01.bmp");

        swcfDrawItem("LineA5", Align_Left, Style_DoubleWide, false);
        swcfPrintBufferAndInversion();
        swcfPrintImage("01.bmp");

        swcfDrawItem("LineA6", Align_Left, Style_DoubleHeight, false);
        swcfPrintBufferAndInversion();
        swcfPrintImage("01.bmp");

        swcfDrawItem("LineA7", Align_Center, Style_DoubleHeight, true);
        swcfPrintBufferAndInversion();
        swcfPrintImage("01.bmp");

        swcfDrawItem("2*****end*****", Align_Center, Style_Normal, false);
        swcfPrintBufferAndInversion();
        swcfPrintImage("01.bmp");

        swcfDrawItem("12345678901234567890123456789012", Align_Left, Style_Normal, false);
        swcfPrintBufferAndInversion();
        swcfPrintImage("01.bmp");

        swcfDrawItem("12345678901234567890123456789012", Align_Left, Style_Double, false);
        swcfPrintBufferAndInversion();
        swcfPrintImage("01.bmp");

        swcfDrawItem("12345678901234567890123456789012", Align_Left, Style_DoubleWide, false);
        swcfPrintBufferAndInversion();
        swcfPrintImage("01.bmp");

        swcfDrawItem("12345678901234567890123456789012", Align_Left, Style_DoubleHeight, false);
        swcfPrintBufferAndInversion();
        swcfPrintImage("01.bmp");

        endReceipt();

        SwcfUtils.LogString("demoSwcfReal", "end");
    }

}
