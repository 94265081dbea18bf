/*
 * A View that shows a bitmap and lets the user drag, zoom and rotate it under a fixed square
 * frame, then renders the framed part into a new bitmap of a requested size. A setClipImage
 * overload stores the bitmap, the target size and the mode. The first onDraw, and the first one
 * after refresh(), runs initViewProperties to size the frame, pick the starting zoom and place the
 * image. Touch drags, zoom steps and rotation all move the offset m_TX/m_TY and pass it through
 * roundTransferValue. getClipBitmap replays the same scale and offset relative to the frame.
 */
package com.dradelin.photo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ImageClipView extends View implements View.OnTouchListener
{

    // on normal camera
    public static final String PATH_STORE_PHOTO = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/" + "DCIM" + "/" + "Camera" + "/";

    private ProgressDialog mProgressDialog;

    private Paint           m_paint;
    public static final int k_ZOOM_FILTER_DISTANCE = 15;

    private Bitmap          m_bitmap;
    /**
     * Set by initViewProperties to twice the minimum zoom when that minimum exceeds 1, otherwise
     * to 2.0.
     */
    private float           m_maxZoomLevel;
    private float           m_minZoomLevel;
    /**
     * Output size for getClipBitmap; stays 0 after the one-argument setClipImage, and createBitmap
     * then throws, so getClipBitmap returns null.
     */
    private int             m_dstW, m_dstH;

    /**
     * Whole view, used to bound the dimmed full-image draw in onDraw.
     */
    private Rect            m_fullRect     = new Rect();
    /**
     * Frame in view pixels with inclusive right and bottom edges (left + size - 1).
     */
    private Rect            m_clipRect     = new Rect();
    int                     m_clipRectSizeW,
            m_clipRectSizeH;

    /**
     * Integer frame edges that bound the drag offset; right and bottom are exclusive here, unlike
     * m_clipRect, and in view mode all four collapse to the view centre.
     */
    int                     m_leftClip, m_rightClip, m_topClip, m_buttomClip;
    /**
     * Width and height are 0 before layout, so sizing waits for the first draw rather than the
     * constructor.
     */
    private boolean         m_forceReInit  = true;
    private int             m_specSizeWidth, m_specSizeHeight;

    /**
     * m_zoom scales the bitmap uniformly; the scaled sizes are refreshed by resetMovingRect.
     */
    float                   m_zoom, m_scaledBitmapW, m_scaledBitmapH,
            m_mX, m_mY;
    /**
     * m_TX/m_TY place the scaled bitmap's top-left in view pixels; m_oriTX/m_oriTY hold the
     * finger-down point and m_preTX/m_preTY the offset when the drag began.
     */
    float                   m_TX, m_TY, m_oriTX, m_oriTY, m_preTX, m_preTY;
    DisplayMetrics          m_dm           = new DisplayMetrics();
    Matrix                  m_matrix       = new Matrix();

    boolean                 m_clipMode     = true;

    public static final int GRAVITY_TOP    = 0;
    public static final int GRAVITY_CENTER = 1;
    public static final int GRAVITY_BOTTOM = 2;

    /**
     * Vertical placement of both the frame and the initial image; any other value leaves the
     * previous top values unchanged.
     */
    private int             m_gravity      = GRAVITY_CENTER;

    public ImageClipView(Context context)
    {
        super(context);
        initHelpFuntion(context);
    }

    public ImageClipView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initHelpFuntion(context);
    }

    /**
     * The context must be an Activity, since it is cast to one to read the display metrics.
     */
    private void initHelpFuntion(Context context)
    {
        // onTouch returns false so the View's own touch handling still runs, and being
        // long-clickable makes that handling consume ACTION_DOWN, which keeps the later MOVE and
        // UP events coming.
        setOnTouchListener(this);
        setLongClickable(true);

        // get screen size
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(m_dm);
        m_bitmap = null;
        m_paint = new Paint();
        // One paint serves both bitmap draws (only its alpha matters there) and the white frame
        // outline.
        m_paint.setColor(Color.WHITE);
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(2);
        m_paint.setAntiAlias(true);
        m_paint.setAlpha(255);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (m_bitmap == null)
        {
            Log.e("ImageClipView", "m_bitmap is null");
            return;
        }

        if (m_forceReInit)
        {
            initViewProperties();
            m_forceReInit = false;
        }

        // Scale first, then translate, so m_TX/m_TY are in view pixels, not bitmap pixels.
        m_matrix.reset();
        m_matrix.postScale(m_zoom, m_zoom);
        m_matrix.postTranslate(m_TX, m_TY);

        // In clip mode the image is drawn at alpha 200 over the whole view, then the clip is
        // narrowed to the frame and it is drawn again at full opacity, so everything outside the
        // frame looks dimmed.
        if (m_clipMode)
        {
            canvas.clipRect(m_fullRect);
            m_paint.setAlpha(200);
            canvas.drawBitmap(m_bitmap, m_matrix, m_paint);
            canvas.clipRect(m_clipRect);
            m_paint.setAlpha(255);
        }

        canvas.drawBitmap(m_bitmap, m_matrix, m_paint);

        if (m_clipMode)
        {
            canvas.drawRect(m_clipRect, m_paint);
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        onSingleTouchEvent(event);
        return false;
    }

    
    private boolean m_isMultouch = false;

    public void translation(int degree) 
    {
    	// Replaces the bitmap with a copy rotated by degree degrees and recycles the previous one,
    	// unless createBitmap handed back the same object, as it does for an immutable bitmap and no turn.
    	// Keeps the current zoom and only re-clamps the offset.
    	int width = m_bitmap.getWidth();
        int height = m_bitmap.getHeight();
    	
        Matrix matrix = new Matrix();
        matrix.postScale(1f, 1f);
        matrix.postRotate(degree);
        // A 90 or 270 degree turn swaps width and height, which resetMovingRect then picks up.
        Bitmap newbmp = Bitmap.createBitmap(m_bitmap, 0, 0, width, height, matrix, false);
        if (newbmp != m_bitmap)
            m_bitmap.recycle();
        m_bitmap = null;

        m_bitmap = newbmp;
        resetMovingRect();
        roundTransferValue();
        this.postInvalidate();
    }
    
    /**
     * set bitmap without clip action.
     * 
     * @param original
     *            original bitmap.
     */
    public void setClipImage(Bitmap original)
    {
        this.m_bitmap = original;
        m_clipMode = false;
    }

    /**
     * set bitmap for clipping.
     * 
     * @param original
     *            original bitmap.
     * @param dstW
     *            dst image's width.
     * @param dstH
     *            dst image's height.
     */
    public void setClipImage(Bitmap original, int dstW, int dstH)
    {
        this.m_bitmap = original;
        m_dstW = dstW;
        m_dstH = dstH;
        m_clipMode = true;
    }

    /**
     * set bitmap for clipping.
     * 
     * @param original
     *            original bitmap.
     * @param dstW
     *            dst image's width.
     * @param dstH
     *            dst image's height.
     */
    public void setClipImage(Bitmap original, int dstW, int dstH, int gravity)
    {
        this.m_bitmap = original;
        m_dstW = dstW;
        m_dstH = dstH;
        m_clipMode = true;
        m_gravity = gravity;
    }

    public void setZoomIn()
    {
        float oldZoom = m_zoom;
        // Dividing makes the image smaller, never below the minimum zoom.
        m_zoom = m_zoom / 1.1f;
        if (m_zoom < m_minZoomLevel)
            m_zoom = m_minZoomLevel;

        // shift by half the size change so the zoom stays centered
        m_TX = m_TX + m_bitmap.getWidth() * (oldZoom - m_zoom) / 2f;
        m_TY = m_TY + m_bitmap.getHeight() * (oldZoom - m_zoom) / 2f;
        resetMovingRect();
        roundTransferValue();
        this.postInvalidate();
    }

    public void setZoomOut()
    {
        float oldZoom = m_zoom;
        m_zoom = m_zoom * 1.1f;
        if (m_zoom > m_maxZoomLevel)
            m_zoom = m_maxZoomLevel;

        // shift by half the size change so the zoom stays centered
        m_TX = m_TX + m_bitmap.getWidth() * (oldZoom - m_zoom) / 2f;
        m_TY = m_TY + m_bitmap.getHeight() * (oldZoom - m_zoom) / 2f;
        resetMovingRect();
        roundTransferValue();
        this.postInvalidate();
    }

    /**
     * Recomputes the scaled bitmap size and the frame edges; must run after any zoom or bitmap
     * change and before roundTransferValue.
     */
    private void resetMovingRect()
    {
        m_scaledBitmapW = m_zoom * m_bitmap.getWidth();
        m_scaledBitmapH = m_zoom * m_bitmap.getHeight();
        if (m_clipMode)
        {
            m_leftClip = (m_specSizeWidth - m_clipRectSizeW) / 2;
            switch (m_gravity)
            {
            case GRAVITY_TOP:
                m_topClip = 0;
                break;
            case GRAVITY_CENTER:
                m_topClip = (m_specSizeHeight - m_clipRectSizeH) / 2;
                break;
            case GRAVITY_BOTTOM:
                m_topClip = m_specSizeHeight - m_clipRectSizeH;
                break;

            default:
                break;
            }

            m_rightClip = m_leftClip + m_clipRectSizeW;
            m_buttomClip = m_topClip + m_clipRectSizeH;
        }
        else
        {
            m_leftClip = m_rightClip = m_specSizeWidth / 2;
            m_topClip = m_buttomClip = m_specSizeHeight / 2;
        }
    }

    /**
     * Keeps the image's left and top edges at or before the frame's and its right and bottom edges
     * at or beyond it. With frame 54..1026 and scaled width 1500, m_TX is clamped into -474..54;
     * if the image is narrower than the frame, the lower bound wins.
     */
    private void roundTransferValue()
    {
        m_TX = Math.min(m_TX, m_leftClip);
        if (m_TX < m_rightClip - m_scaledBitmapW)
            m_TX = Math.max(m_TX, m_rightClip - m_scaledBitmapW);
        m_TY = Math.min(m_TY, m_topClip);
        if (m_TY < m_buttomClip - m_scaledBitmapH)
            m_TY = Math.max(m_TY, m_buttomClip - m_scaledBitmapH);
    }

    private void onSingleTouchEvent(MotionEvent event)
    {

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // The drag is measured from where the finger went down, relative to the offset at that
            // moment.
            m_oriTX = event.getX();
            m_oriTY = event.getY();
            m_preTX = m_TX;
            m_preTY = m_TY;
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            if (m_isMultouch)
            {
                m_oriTX = event.getX();
                m_oriTY = event.getY();
                m_preTX = m_TX;
                m_preTY = m_TY;
                m_isMultouch = false;
            }

            // Finger down at x=300 with m_TX=-100, now at x=350, gives m_TX=-50 before clamping.
            m_TX = m_preTX + event.getX() - m_oriTX;
            m_TY = m_preTY + event.getY() - m_oriTY;
            roundTransferValue();
            this.postInvalidate();
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            m_preTX = m_TX;
            m_preTY = m_TY;
            this.postInvalidate();
        }
    }

    private void initViewProperties()
    {
        m_specSizeWidth = this.getWidth();
        m_specSizeHeight = this.getHeight();

        m_fullRect.left = 0;
        m_fullRect.top = 0;
        m_fullRect.right = m_specSizeWidth;
        m_fullRect.bottom = m_specSizeHeight;

        m_matrix.reset();
        int clipLength;
        if (m_clipMode)
        {
            // A 1080x1920 view gives a 972-pixel square frame, left 54 and, centred, top 474.
            clipLength = Math.min(m_specSizeWidth, m_specSizeHeight) * 9 / 10;
            m_clipRectSizeW = m_clipRectSizeH = clipLength;
        }
        else
        {
            if (m_bitmap != null)
            {
                // In view mode the square frame takes the view side along which the bitmap is
                // relatively larger.
                float bitmapRatioW = m_bitmap.getWidth() / (float) m_specSizeWidth;
                float bitmapRatioH = m_bitmap.getHeight() / (float) m_specSizeHeight;
                if (bitmapRatioW > bitmapRatioH)
                {
                    m_clipRectSizeW = m_clipRectSizeH = m_specSizeWidth;
                }
                else
                {
                    m_clipRectSizeW = m_clipRectSizeH = m_specSizeHeight;
                }
            }
            else
            {
                m_clipRectSizeW = m_clipRectSizeH = Math.min(m_specSizeWidth, m_specSizeHeight);
            }
        }

        m_clipRect.left = (m_specSizeWidth - m_clipRectSizeW) >> 1;
        switch (m_gravity)
        {
        case GRAVITY_TOP:
            m_clipRect.top = 0;
            break;
        case GRAVITY_CENTER:
            m_clipRect.top = (m_specSizeHeight - m_clipRectSizeH) >> 1;
            break;
        case GRAVITY_BOTTOM:
            m_clipRect.top = m_specSizeHeight - m_clipRectSizeH;
            break;

        default:
            break;
        }

        m_clipRect.right = m_clipRect.left + m_clipRectSizeW - 1;
        m_clipRect.bottom = m_clipRect.top + m_clipRectSizeH - 1;

        // make max/min zoom level
        if (m_clipMode)
        {
            // The larger ratio makes the bitmap cover the frame: a 3000x4000 bitmap in a 972 frame
            // gives max(0.243, 0.324) = 0.324, a 972x1296 image.
            m_zoom = m_minZoomLevel = Math.max(m_clipRectSizeH / (float) m_bitmap.getHeight(), m_clipRectSizeW
                    / (float) m_bitmap.getWidth());
        }
        else
        {
            // The smaller ratio fits the whole bitmap inside the frame instead.
            m_zoom = m_minZoomLevel = Math.min(m_clipRectSizeH / (float) m_bitmap.getHeight(), m_clipRectSizeW
                    / (float) m_bitmap.getWidth());
        }

        if (m_minZoomLevel > 1f)
        {
            m_maxZoomLevel = m_minZoomLevel * 2;
        }
        else
        {
            m_maxZoomLevel = 2.0f;
        }

        resetMovingRect();

        // Centres the image horizontally; with the numbers above m_TX = 54 and, centred, m_TY =
        // (1920 - 1296) / 2 = 312.
        m_TX = (m_specSizeWidth - m_scaledBitmapW) / 2f;
        switch (m_gravity)
        {
        case GRAVITY_TOP:
            m_TY = 0;
            break;
        case GRAVITY_CENTER:
            m_TY = (m_specSizeHeight - m_scaledBitmapH) / 2f;
            break;
        case GRAVITY_BOTTOM:
            m_TY = m_specSizeHeight - m_scaledBitmapH;
            break;

        default:
            break;
        }
    }

    public Bitmap getClipBitmap()
    {
        try
        {
            Bitmap clipBitmap = Bitmap.createBitmap(m_dstW, m_dstH, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(clipBitmap);
            Matrix tempMatrix = new Matrix();
            tempMatrix.reset();
            // Turns the view offset into an offset from the frame's top-left; with integer
            // division (972 - 1080) / 2 = -54, so m_TX 54 becomes 0.
            float tx = m_TX + (m_clipRectSizeW - m_specSizeWidth) / 2;
            float ty = 0;
            switch (m_gravity)
            {
            case GRAVITY_TOP:
                ty = m_TY;
                break;
            case GRAVITY_CENTER:
                ty = m_TY + (m_clipRectSizeH - m_specSizeHeight) / 2;
                break;
            case GRAVITY_BOTTOM:
                ty = m_TY + (m_clipRectSizeH - m_specSizeHeight);
                break;

            default:
                break;
            }
            tempMatrix.postScale(m_zoom, m_zoom);

            tempMatrix.postTranslate(tx, ty);
            // Frame pixels map to output pixels by the width ratio alone, applied to both axes, so
            // a 500-wide output from a 972 frame scales by about 0.514.
            float scaleUp = (float) m_dstW / m_clipRectSizeW;
            tempMatrix.postScale(scaleUp, scaleUp);

            c.drawBitmap(m_bitmap, tempMatrix, m_paint);
            return clipBitmap;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public void refresh()
    {
        // The next draw recomputes the frame, resets zoom to its minimum and re-centres the image,
        // discarding the user's pan and zoom.
        m_forceReInit = true;
        this.postInvalidate();
    }

    public boolean isBitmapAvailable()
    {
        return (m_bitmap != null);
    }

}
