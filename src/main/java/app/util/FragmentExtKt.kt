/*
 * Helpers that return a fragment found by tag, or else build one through the FragmentManager's
 * fragmentFactory. The two add helpers also commit an add transaction for a new fragment,
 * optionally hidden. A fragment found by tag is returned unchanged, so the hidden flag only
 * affects newly created fragments. commit() is asynchronous, so a new fragment may not yet be
 * attached when it is returned.
 */
@file:JvmName("FragmentExtKt")

package app.util

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import ui.ReloadableFragment
import kotlin.reflect.KClass

fun <T : Fragment> Fragment.findOrCreateFragment(tag: String, fragmentClass: KClass<T>): T {
    // A fragment created here is never added to any manager, so the caller must add it before use.
    return childFragmentManager.findFragmentByTag(tag) as T? ?: run {
        val classLoader = requireContext().classLoader
        childFragmentManager.fragmentFactory.instantiate(classLoader, fragmentClass.java.name) as T
    }
}

fun <T : Fragment> AppCompatActivity.getOrAddFragmentToActivity(
    tag: String,
    containerViewId: Int,
    fragmentClass: KClass<T>,
    hidden: Boolean
): T {
    // Only a newly created fragment is added to the container
    val fragment: T = supportFragmentManager
        .findFragmentByTag(tag) as T? ?: (supportFragmentManager
            .fragmentFactory.instantiate(classLoader, fragmentClass.java.name) as T).also { created ->
            supportFragmentManager
                .beginTransaction()
                .add(containerViewId, created, tag)
                .apply {
                    if (hidden) hide(created)
                }
                .runOnCommit {
                    // This runs only after the transaction is committed, and only for a visible
                    // ReloadableFragment; hidden or other fragments get no visibility call.
                    if (!hidden && created is ReloadableFragment) {
                        created.setUserVisible(true)
                    }
                }
                .commit()
        }

    return fragment
}

/**
 * This works like the activity variant but uses the host's child manager, and it registers no
 * runOnCommit visibility callback.
 */
fun <T : Fragment> getOrAddFragmentToFragment(
    host: Fragment,
    tag: String,
    holderId: Int,
    type: KClass<T>,
    hidden: Boolean
): T {
    // Only a newly created fragment is added to the container
    val fragment: T = host.childFragmentManager
        .findFragmentByTag(tag) as T?
        ?: run {
            // requireContext throws if the host is not attached, so this call needs an attached
            // host.
            val classLoader = host.requireContext().classLoader
            (host.childFragmentManager
                .fragmentFactory
                .instantiate(classLoader, type.java.name) as T).also { created ->
                host.childFragmentManager
                    .beginTransaction()
                    .add(holderId, created, tag)
                    .apply {
                        if (hidden) hide(created)
                    }
                    .commit()
            }
        }

    return fragment
}
