package com.zalsavel.fuzel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.maths.Line;
import com.zalsavel.fuzel.core.maths.LineSegment;
import com.zalsavel.fuzel.core.maths.Point;

import java.util.Map;

import unnamed.GeometryMath;
import unnamed.ShapeLayout;
import unnamed.ThumbnailStyle;

/**
 * Touch overlay whose behaviour depends on the current mode; onDraw draws nothing.
 */
public class FuzelCanvasView extends View
{
    static public interface Listener
    {
    }

    static public interface Controller
    {
        /**
         * @return  Mold this canvas is rendering.
         */
        ShapeLayout getNodeGraph();
    }

    static public enum Mode
    {
        CUT, MERGE, NODES, NONE,
    }

    /**
     * These are static, so all instances share them. They are unscaled until the first instance is
     * built; after that they are density-scaled once per process. Example: density 2 gives
     * hitRadius 28 and handleSize 24.
     */
    static public float hitRadius = 10.0f;
    static public float handleSize = 12.0f;
    private static boolean   initialized = false;

    //  The direct object in place to send touch events to.
    Listener    listener;
    //  The object managing further data that is used to configure this view.
    Controller  controller;

    Mode            mode = Mode.CUT;

    //  Rendering objects.
    private Line            cutLine;
    private Paint           linePaint;
    private ThumbnailStyle  cutOverlay;

    /**
     * Translated starting point of a stroke drawn by the user on the screen. This needs to be
     * defined if we want to convert user stroke localCoordinates into mold localCoordinates.
     */
    private Point           startPoint;
    /**
     * End point of a stroke drawn by user on screen. Undefined otherwise.
     */
    private Point           endPoint;
    /**
     * Node graph node currently focused. Undefined otherwise.
     */
    private Point           touchedNode;

    @Override
    protected void onDraw(Canvas canvas)
    {
    }

    public FuzelCanvasView(Context context)
    {
        super(context);

        if (!initialized)
        {
            float density;

            initialized = true;
            density = getResources().getDisplayMetrics().density;
            handleSize = 12.0f * density;
            hitRadius = 14.0f * density;
        }

        //  Initialize the user-drawn adjacency line painter.
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG |
                Paint.DITHER_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        // Raw pixels, not scaled by density.
        linePaint.setStrokeWidth(10.0f);

        // Dashes 1 pixel on and 1 pixel off.
        linePaint.setPathEffect(new DashPathEffect(new float[] {
                1.0f, 1.0f }, 1.0f));
        linePaint.setColor(Color.rgb(200, 0, 200));

        //  Initialize the adjacency overlay painter.
        cutOverlay = new ThumbnailStyle();

        {
            Paint outerPaint;

            outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG |
                    Paint.DITHER_FLAG);
            outerPaint.setStyle(Paint.Style.STROKE);
            outerPaint.setColor(Color.RED);
            outerPaint.setStrokeWidth(5.0f);
            cutOverlay.fillPaint = outerPaint;
        }
        {
            Paint innerPaint;

            innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG |
                    Paint.DITHER_FLAG);
            innerPaint.setStyle(Paint.Style.FILL);
            cutOverlay.strokePaint = innerPaint;
        }

        // Copied at construction, so later changes to the static sizes are not picked up.
        cutOverlay.borderWidth = handleSize;
        cutOverlay.cornerRadius = hitRadius;

        // Overrides the CUT field initializer; touches are not consumed until another mode is set.
        setMode(Mode.NONE);
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public void setController(Controller controller)
    {
        this.controller = controller;
    }

    public void setMode(Mode mode)
    {
        this.mode = mode;

        // Clipping is on only for MERGE and NODES.
        if (this.mode != Mode.CUT && this.mode != Mode.NONE)
            cutOverlay.clipEnabled = true;
        else
            cutOverlay.clipEnabled = false;

        invalidate();
    }

    public Mode getMode()
    {
        return mode;
    }

    /**
     * @param x Point X-coordinate.
     * @param y Point Y-coordinate.
     * @return  Node graph node whose localCoordinates overlap with the given coordinates.
     */
    private Point findNodeAt(float x, float y)
    {
        Point point;

        point = null;

        if (controller != null && controller.getNodeGraph() != null)
        {
            Map<Integer, Point> points;

            points = controller.getNodeGraph().points;
            if (points != null)
            {
                for (Point borderPoint : points.values())
                {
                    float xf, yf;
                    boolean matched;

                    xf = (float) borderPoint.coordX;
                    yf = (float) borderPoint.coordY;

                    //  Skip nodes whose distance from the touch point is too far-away.
                    matched = (x >= (xf - hitRadius) && x <= (xf + hitRadius) &&
                            y >= (yf - hitRadius) && y <= (yf + hitRadius));
                    if (matched)
                    {
                        point = borderPoint;
                        break;
                    }
                }
            }
        }

        return point;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        int action;
        Rect rect;

        boolean eventHandled = true;

        //  Adjust local mouse coordinates to the underlying view and interface.
        rect = new Rect();
        // The event is already in this view's local coordinates, so the hit rect is moved to the
        // local origin and the event keeps its position.
        getHitRect(rect);
        rect.offsetTo(0, 0);

        //  Reset the offset of where the event arrives before feeding it to the methods.
        motionEvent.setLocation(motionEvent.getX() - rect.left, motionEvent.getY() - rect.top);

        switch (mode)
        {
            case CUT:
                action = motionEvent.getActionMasked();
                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                        // MOVE and UP in this mode assume a DOWN was received first; otherwise
                        // endPoint or startPoint is null.
                        startPoint = new Point(motionEvent.getX(), motionEvent.getY());
                        endPoint = new Point();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        endPoint.setCoordinates(motionEvent.getX(), motionEvent.getY());
                        cutLine = GeometryMath.toLine(new LineSegment(startPoint, endPoint));
                        invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    {
                        if (listener != null)
                        {
                            double x1, y1, x2, y2;

                            x1 = startPoint.coordX;
                            y1 = startPoint.coordY;
                            x2 = endPoint.coordX;
                            y2 = endPoint.coordY;
                        }

                        //  Clear screen.
                        cutLine = null;
                        startPoint = null;
                        invalidate();
                    }
                        break;
                    default:
                        eventHandled = false;
                        break;
                }
                break;
            case NODES:
            {
                action = motionEvent.getActionMasked();
                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                        if (controller != null && controller.getNodeGraph() != null)
                        {
                            //  Check if any points are close from this point.
                            touchedNode = findNodeAt(motionEvent.getX(), motionEvent.getY());
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        //  If a node was touched, move said node along with contouring the adjacency
                        //  lines connected to it.
                        if (touchedNode != null)
                        {
                            float x, y;

                            x = motionEvent.getX();
                            y = motionEvent.getY();

                            // Changes the shared Point inside the controller's node graph
                            // directly.
                            touchedNode.coordX = x;
                            touchedNode.coordY = y;

                         invalidate();

                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    {
                        if (listener != null)
                        {
                            float x, y;

                            x = motionEvent.getX();
                            y = motionEvent.getY();
                        }

                        touchedNode = null;
                }
                    break;
                default:
                    eventHandled = false;
                    break;
            }
        }
            break;
            case MERGE:
            {
                action = motionEvent.getActionMasked();

                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                    // DOWN and MOVE are consumed so the gesture continues to reach UP.
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        Crashlytics.log(Log.DEBUG, "FuzelLib", String.format("Not implemented yet"));
                        break;
                    default:
                        eventHandled = false;
                        break;
                }
            }
                break;
            default:
                // In NONE mode, returning false on DOWN means no further events of that gesture
                // arrive here.
                eventHandled = false;
                break;
        }

        return eventHandled;
    }
}
