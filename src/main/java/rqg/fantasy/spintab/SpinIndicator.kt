/*
 * Draws a horizontally scrolling strip of text tabs, with a triangle marker fixed at the view's
 * center, and moves the strip with one Rebound spring. Tabs are laid out end to end in content
 * coordinates that start at zero. The spring's value is the scroll offset, so a tab sits under the
 * center when that value equals minus its center x. Drags set the spring directly and flings give
 * it velocity. After every spring-system step, snapToNearest retargets it to the tab under the
 * center and reports that tab to the listener when a selection is pending.
 */
package rqg.fantasy.spintab

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.support.v4.view.MotionEventCompat
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import com.facebook.rebound.BaseSpringSystem
import com.facebook.rebound.Spring
import com.facebook.rebound.SpringConfig
import com.facebook.rebound.SpringListener
import com.facebook.rebound.SpringSystem
import com.facebook.rebound.SpringSystemListener
import java.util.ArrayList
import kotlin.math.abs

class SpinIndicator
@JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), SpringListener, SpringSystemListener {

  interface TabSelectListener {
    fun onTabSelected(index: Int, item: String)
  }

  private val gestureDetector: GestureDetector
  private val textPaint: Paint
  private val tabs: MutableList<String> = ArrayList()
  // One rect per entry of tabs, in the same order and in content coordinates; drawing and tap
  // tests shift each by scrollOffset plus half the view width.
  private val tabBounds: MutableList<RectF> = ArrayList()
  private lateinit var lgShader: LinearGradient

  // gesture state
  private var selectPending = false
  // True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; while it is set, snapToNearest does
  // not pick a nearest tab.
  private var touching = false
  // Set by selectTab so that snapToNearest leaves the spring heading to the chosen tab until that
  // tab covers the view center.
  private var snapping = false

  private var selectedIndex: Int = 0

  var listener: TabSelectListener? = null

  // spring
  private val flingConfig = SpringConfig.fromOrigamiTensionAndFriction(0.0, 0.5)
  // With zero tension, the fling spring only slows by friction; once it is slow enough,
  // snapToNearest switches to snapConfig to pull it onto a tab.
  private val snapConfig = SpringConfig.fromOrigamiTensionAndFriction(20.0, 9.0)
  // The view listens to the system as well as the spring so that onAfterIntegrate runs after each
  // integration step.
  private val springSystem by lazy { SpringSystem.create().apply { addListener(this@SpinIndicator) } }
  private val springX by lazy { springSystem.createSpring().apply { addListener(this@SpinIndicator) } }

  private val currentBounds = RectF()

  // screen scroll offset
  private var scrollOffset = 0f

  // prop
  var tabPadding: Int = 40
    set(value) {
      field = value
      layoutTabs()
    }
  var fontSize: Float = 94f
    set(value) {
      field=value
      textPaint.textSize = value
      layoutTabs()
    }
  private var indicatorInset = 3f
  private var indicatorHalfWidth = 12f
  private var indicatorHeight = 17f

  private val indicatorPath = Path()

  fun setIndicatorSize(halfWidth: Float, height: Float, inset: Float) {
    indicatorInset = inset
    indicatorHalfWidth = halfWidth
    indicatorHeight = height
    updateIndicator(measuredWidth, measuredHeight)
    invalidate()
  }

  // Builds a triangle with its apex up, centered horizontally, and its base indicatorInset above
  // the bottom; with a height of 100 and the defaults, the apex is at y 80 and the base at y 97,
  // from hw-12 to hw+12.
  private fun updateIndicator(width: Int, height: Int) {
    val hw = width / 2f
    indicatorPath.reset()
    indicatorPath.moveTo(hw, height - indicatorInset - indicatorHeight)
    indicatorPath.lineTo(hw - indicatorHalfWidth, height - indicatorInset)
    indicatorPath.lineTo(hw + indicatorHalfWidth, height - indicatorInset)
    indicatorPath.close()

    // Transparent at both edges and opaque white in the middle, so tab text drawn with this shader
    // fades toward the sides.
    lgShader = LinearGradient(
      0f, height / 2f, width.toFloat(), height / 2f,
      intArrayOf(Color.parseColor("#00FFFFFF"), Color.WHITE, Color.parseColor("#00FFFFFF")),
      floatArrayOf(0f, 0.5f, 1f),
      Shader.TileMode.MIRROR
    )
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    updateIndicator(MeasureSpec.getSize(measuredWidth), MeasureSpec.getSize(measuredHeight))
  }

  private val velocityTracker: VelocityTracker = VelocityTracker.obtain()

  init {
    textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      textSize = fontSize
      color = Color.WHITE
      textAlign = Paint.Align.CENTER
    }

    gestureDetector = GestureDetector(this.context, object : GestureDetector.SimpleOnGestureListener() {
      override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
      ): Boolean {
        // GestureDetector reports old minus new position, so the sign is flipped to follow the
        // finger.
        var dx = -distanceX
        val target = springX.currentValue + dx

        // damp scrolling past the first or last tab
        if (tabBounds.isNotEmpty() &&
            (tabBounds.first().centerX() + target > 0 && dx > 0 ||
            tabBounds.last().centerX() + target < 0 && dx < 0)) {
            // A 40 pixel drag beyond the first or last tab's center moves the strip only 10
            // pixels.
            dx *= 0.25f
            springX.setCurrentValue(springX.currentValue + dx, true)
        } else {
          // Passing true leaves the spring at rest at that value, so the finger position overrides
          // any running animation.
          springX.setCurrentValue(target, true)
        }
        return true
      }

      override fun onSingleTapUp(e: MotionEvent): Boolean {
        val x = e.x
        val w = width / 2f
        for (bound in tabBounds) {
          currentBounds.set(bound)
          // Uses the same shift as draw so that the tap x can be compared in view coordinates.
          currentBounds.offset(w + scrollOffset, 0f)

          if (currentBounds.left < x && currentBounds.right >= x) {
            // The listener is not told here; it hears of the tab later, through the selectPending
            // flag that ACTION_UP sets.
            selectTab(tabBounds.indexOf(bound), false)
            break
          }
        }
        return true
      }

      override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
      ): Boolean {
        springX.springConfig = flingConfig
        // Velocity is in pixels per second and becomes the spring's velocity directly.
        springX.velocity = velocityX.toDouble()
        return true
      }
    })

  }

  fun setTabs(tabs: List<String>) {
    this.tabs.clear()
    this.tabs.addAll(tabs)
    layoutTabs()
  }

  // update all tab bounds
  private fun layoutTabs() {
    val bound = Rect()
    tabBounds.clear()

    for (i in 0 until tabs.size) {
      val s = tabs[i]
      textPaint.getTextBounds(s, 0, s.length, bound)
      // A text bound of 2..102 with padding 40 becomes 0..100, then -40..140, then 0..180, so each
      // tab is text width plus twice the padding.
      val rf = RectF(bound)
      rf.offset(-rf.left, 0f)
      rf.inset(-tabPadding.toFloat(), 0f)
      rf.offset(tabPadding.toFloat(), 0f)

      if (i == 0) {
        tabBounds.add(rf)
      } else {
        // Each later tab starts at the right edge of the previous one.
        rf.offset(tabBounds.last().right, 0f)
        tabBounds.add(rf)
      }
    }
    // Retargets the spring at the selected tab's new center after sizes change; if the index is
    // out of range, nothing happens.
    selectTab(selectedIndex, false)
  }

  override fun onTouchEvent(ev: MotionEvent): Boolean {
    // The detector sees every event first, so a tap's selectTab runs before ACTION_UP calls
    // snapToNearest.
    gestureDetector.onTouchEvent(ev)
    when (MotionEventCompat.getActionMasked(ev)) {
      MotionEvent.ACTION_DOWN -> {
        touching = true
        selectPending = false
      }
      MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
          // The touching check limits this to one pending selection and snap per gesture.
          if (touching) {
            selectPending = true
            touching = false
            snapToNearest()
          }
      }
    }
    return true
  }

  override fun draw(canvas: Canvas) {
    super.draw(canvas)

    val w = width / 2f
    val h = height / 2f
    // Ascent is negative, so this baseline centers the text vertically.
    val fontYOffset = h - (textPaint.descent() + textPaint.ascent()) / 2f

    // skip tabs lying fully left of the view
    var offsetStart = 0
    while (tabBounds.size > offsetStart) {
      val bound = tabBounds[offsetStart]
      if (bound.right + scrollOffset + w > 0) {
        break
      }
      offsetStart++
    }

    // visible tabs are faded, the centered one is drawn without the shader
    textPaint.shader = lgShader
    while (tabBounds.size > offsetStart) {
      currentBounds.set(tabBounds[offsetStart])
      currentBounds.offset(scrollOffset + w, 0f)

      // The tab covering the view center is drawn without the shader, at full white.
      if (currentBounds.left < w && currentBounds.right >= w) {
        textPaint.shader = null
        canvas.drawText(tabs[offsetStart], currentBounds.centerX(), fontYOffset, textPaint)
        textPaint.shader = lgShader
      } else {
        canvas.drawText(tabs[offsetStart], currentBounds.centerX(), fontYOffset, textPaint)
      }
      // Stops after the first tab that reaches the right edge, since the rest lie off screen.
      if (currentBounds.right >= width) {
        break
      }
      offsetStart++
    }

    textPaint.shader = null

    // draw the indicator
    textPaint.style = Paint.Style.FILL
    // Same paint, with the shader cleared, so the marker is solid white.
    canvas.drawPath(indicatorPath, textPaint)
  }

  fun selectTab(index: Int, notifyListener: Boolean) {
    if (index < 0 || index >= tabs.size) return
    val rf = tabBounds[index]
    selectedIndex = index
    snapping = true
    // The spring value is the scroll offset, so minus the center puts this tab under the view
    // center.
    springX.endValue = -rf.centerX().toDouble()
    springX.springConfig = snapConfig
    if (notifyListener) {
      selectPending = true
    }
  }

  private fun snapToNearest() {
    if (tabBounds.isEmpty()) return
    val w = width / 2f

    val current = scrollOffset.toDouble()

    if (snapping) {
      val currentTab = tabBounds[selectedIndex]
      // The chosen tab now covers the center, so the next steps may snap and notify normally.
      if (currentTab.left + current < 0 && currentTab.right + current >= 0) {
        snapping = false
      }
      return
    }

    // auto snap to nearest tab
    if (!touching && abs(springX.velocity) < 400) {
      // Finds the tab whose span contains the view center.
      val nearest = tabBounds.find { it.left + current < 0 && it.right + current >= 0 }
      if (nearest != null) {
        springX.endValue = -nearest.centerX().toDouble()
        springX.springConfig = snapConfig
        if (selectPending) {
          selectPending = false
          val index = tabBounds.indexOf(nearest)
          // Reports at most once per pending selection, because selectPending is cleared first.
          listener?.onTabSelected(index, tabs[index])
        }
        return
      }
    }

    // snap to leading/trailing tab
    if (tabBounds.first().centerX() + current > 0) {
      springX.endValue = -tabBounds.first().centerX().toDouble()
      springX.springConfig = snapConfig
    } else if (tabBounds.last().centerX() + current < 0) {
      springX.endValue = -tabBounds.last().centerX().toDouble()
      springX.springConfig = snapConfig
    }
  }

  override fun onBeforeIntegrate(springSystem: BaseSpringSystem?) {

  }

  override fun onAfterIntegrate(springSystem: BaseSpringSystem?) {
    // Runs every step while the system is active, which lets snapping and selection track the
    // moving spring.
    snapToNearest()
  }

  // scroll tab
  override fun onSpringUpdate(spring: Spring?) {
    // springX is the only spring listened to, so its value is copied and the view redrawn.
    scrollOffset = springX.currentValue.toFloat()
    invalidate()
  }

  override fun onSpringAtRest(spring: Spring?) {
  }

  override fun onSpringActivate(spring: Spring?) {
  }

  override fun onSpringEndStateChange(spring: Spring?) {
  }

  companion object
}
