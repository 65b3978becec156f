package app.util

import android.view.animation.Animation

/**
 * An Animation.AnimationListener whose three callbacks do nothing, so a listener overrides only
 * the one it needs (StationsFragment's AnimationEndListener: onAnimationEnd).
 */
abstract class AnimationListenerAdapter : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {}

    override fun onAnimationEnd(animation: Animation?) {}

    override fun onAnimationRepeat(animation: Animation?) {}
}
