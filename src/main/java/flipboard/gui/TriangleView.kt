/*
 * Draws a filled triangle from a base length and a height, pointing up, down, left, right, or
 * toward the layout's start or end, with its apex centered or pushed to one side. updatePath
 * builds only an up-pointing or a right-pointing shape; for down and left, onDraw rotates the
 * canvas 180 degrees about the view's center. START and END are resolved against the layout
 * direction when the path is built, and onDraw rebuilds the path if that direction has changed
 * since. onMeasure sizes the view to the triangle plus padding.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import flipboard.core.AppResources

class TriangleView : View {

    private var baseSize: Int = 0
    private var height: Int = 0
    private var flipped = true
    private var direction: Direction = Direction.UP
    private var alignment: Alignment = Alignment.CENTER

    /**
     * The layout direction the current path was built for; onDraw compares it with the live value.
     */
    private var cachedLayoutDirection = -1


    private val paint: Paint = Paint().apply {
        style = Paint.Style.FILL
    }

    private val path: Path = Path()

    constructor(context: Context) : super(context) {
        updatePath()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        loadAttributes(context, attrs)
        updatePath()
    }

    private fun loadAttributes(context: Context, attrs: AttributeSet) {
        val styleable = AppResources.styleable.TriangleView

        val typedArray = context.obtainStyledAttributes(attrs, styleable, 0, 0)

        paint.color = typedArray.getColor(AppResources.styleable.TriangleView_fillColor, paint.color)

        baseSize = typedArray.getDimensionPixelSize(AppResources.styleable.TriangleView_triangleBase, baseSize)
        height = typedArray.getDimensionPixelSize(AppResources.styleable.TriangleView_triangleHeight, height)

        // Attribute values map to enum constants by ordinal, so the declared order must match
        // them; a missing attribute (-1) or an out-of-range value falls back to UP or CENTER.
        val directionValue = typedArray.getInt(AppResources.styleable.TriangleView_pointDirection, -1)
        direction = Direction.entries.getOrNull(directionValue) ?: Direction.UP

        val alignmentValue = typedArray.getInt(AppResources.styleable.TriangleView_pointAlignment, -1)
        alignment = Alignment.entries.getOrNull(alignmentValue) ?: Alignment.CENTER

        typedArray.recycle()
    }

    /**
     * Only START and END are relative; under right-to-left layouts they resolve to RIGHT and LEFT,
     * otherwise to LEFT and RIGHT.
     */
    private enum class Alignment(
        private val relative: Boolean = false
    ) {

        CENTER,
        TOP,
        BOTTOM,
        LEFT,
        RIGHT,
        START(true),
        END(true);

        fun isRelative(): Boolean {
            return this.relative
        }

        fun toAbsoluteAlignment(isRtl: Boolean): Alignment {
            return when (this) {
                START -> if (isRtl) RIGHT else LEFT
                END -> if (isRtl) LEFT else RIGHT
                else -> this
            }
        }
    }

    enum class Direction(
        private val relative: Boolean = false
    ) {

        UP,
        DOWN,
        LEFT,
        RIGHT,
        START(true),
        END(true);

        fun isRelative(): Boolean {
            return this.relative
        }

        fun toAbsoluteDirection(isRtl: Boolean): Direction {
            return when (this) {
                START -> if (isRtl) RIGHT else LEFT
                END -> if (isRtl) LEFT else RIGHT
                else -> this
            }
        }
    }

    private fun updatePath() {
        cachedLayoutDirection = layoutDirection
        var isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL

        val direction = direction.toAbsoluteDirection(isRtl)
        val alignment = alignment.toAbsoluteAlignment(isRtl)

        var w = baseSize.toFloat()
        var h = height.toFloat()

        path.reset()

        flipped = (direction == Direction.DOWN || direction == Direction.LEFT)
        // Vertical shapes have the base along the bottom and the apex at the top, so base 20,
        // height 10, UP, CENTER gives (0,10), (20,10), (10,0); horizontal shapes have the base on
        // the left edge and the apex at x = height.
        when (direction) {
            Direction.UP, Direction.DOWN -> {
                path.moveTo(0f, h)
                path.lineTo(w, h)
                // The apex x is 0 or the full base in the unrotated shape; since a flipped shape
                // is turned 180 degrees, the choice is reversed when flipped so the apex ends on
                // the requested side. An alignment on the other axis, such as TOP here, centers
                // the apex.
                when (alignment) {
                    Alignment.LEFT -> if (!flipped) w = 0f
                    Alignment.RIGHT -> if (flipped) w = 0f
                    else -> w /= 2f
                }
                path.lineTo(w, 0f)
            }

            else -> {
                path.moveTo(0f, 0f)
                path.lineTo(0f, w)
                // Same rule along the vertical base; LEFT or RIGHT here center the apex.
                when (alignment) {
                    Alignment.TOP -> if (!flipped) w = 0f
                    Alignment.BOTTOM -> if (flipped) w = 0f
                    else -> w /= 2f
                }
                path.lineTo(h, w)
            }
        }
        path.close()

        // Rotating 180 degrees carries this offset to the opposite edge, so a flipped path offset
        // by paddingRight ends up paddingLeft from the left edge, inside the padding.
        val paddingX = if (flipped) paddingRight else paddingLeft
        val paddingY = if (flipped) paddingBottom else paddingTop
        path.offset(paddingX.toFloat(), paddingY.toFloat())
    }

    fun setFillColor(color: Int) {
        paint.color = color
    }

    fun setTriangleSize(triangleBase: Int, triangleHeight: Int) {
        if (baseSize != triangleBase || height != triangleHeight) {
            baseSize = triangleBase
            height = triangleHeight
            updatePath()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Absolute values never depend on layout direction, so only relative ones can trigger a
        // rebuild here.
        if ((direction.isRelative() || alignment.isRelative())) {
            if (cachedLayoutDirection != layoutDirection) {
                updatePath()
            }
        }
        val w = measuredWidth
        val h = measuredHeight

        if (flipped) {
            // Rotate the path 180 degrees if it's supposed to be flipped
            canvas.save()
            // The pivot is the measured center, which matches the padded path only because
            // onMeasure sizes the view to exactly triangle plus padding.
            canvas.rotate(180f, w / 2f, h / 2f)
        }

        canvas.drawPath(path, paint)

        if (flipped) {
            canvas.restore()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val paddingX = paddingLeft + paddingRight
        val paddingY = paddingTop + paddingBottom

        // This uses the unresolved direction, so START and END take the horizontal branch like
        // LEFT and RIGHT, with base and height swapped between the axes; the parent's measure
        // specs are not consulted.
        when (direction) {
            Direction.UP, Direction.DOWN -> {
                val measuredWidth = baseSize + paddingX
                val measuredHeight = height + paddingY
                setMeasuredDimension(measuredWidth, measuredHeight)
            }

            else -> {
                val measuredWidth = height + paddingX
                val measuredHeight = baseSize + paddingY
                setMeasuredDimension(measuredWidth, measuredHeight)
            }
        }
    }

    fun setPointDirection(direction: Direction) {
        if (this.direction != direction) {
            this.direction = direction
            updatePath()
        }
    }
}
