package com.lanvino.common.uiframework.annotations

import android.content.Context
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.answer.AnswerView
import com.lanvino.common.customelements.internal.views.buttons.DialerButton
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.branding.*
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import java.lang.reflect.Field

/**
 * Applies the view annotations of a screen (or of any object that holds views): the class
 * annotations [Layout], [Menu] and [StayUnderKeyboard], the field annotations [InjectView],
 * [InjectByName], [Clickable] and [LongClickable], and the branding colour annotations of
 * com.lanvino.common.uiframework.branding. Fields are searched in the class and all its
 * superclasses, so a screen's base classes get their views bound too.
 */
object AnnotationParser {

    private const val TAG = "AnnotationParser"

    @JvmStatic
    fun getLayoutId(clazz: Class<*>, context: Context): Optional<Int> =
        resourceId(clazz.getAnnotation(Layout::class.java)?.value, "layout", clazz, context)

    /**
     * The menu id, or missing when the screen has no [Menu] (the screen then uses -1).
     */
    @JvmStatic
    fun getMenuId(clazz: Class<*>, context: Context): Optional<Int> =
        resourceId(clazz.getAnnotation(Menu::class.java)?.value, "menu", clazz, context)

    @JvmStatic
    fun getStayUnderKeyboard(clazz: Class<*>): Boolean = clazz.isAnnotationPresent(StayUnderKeyboard::class.java)

    /**
     * An annotated id that is not a resource of the expected type is reported and treated as
     * missing, rather than failing later in an inflater.
     */
    private fun resourceId(id: Int?, type: String, clazz: Class<*>, context: Context): Optional<Int> {
        if (id == null) {
            return Optional.missing()
        }
        val actualType = try {
            context.resources.getResourceTypeName(id)
        } catch (e: Exception) {
            null
        }
        if (actualType != type) {
            Log.e(TAG, "${clazz.simpleName}: 0x${Integer.toHexString(id)} is not a $type resource")
            return Optional.missing()
        }
        return Optional.fromNullable(id)
    }

    /**
     * Finds each [InjectView] / [InjectByName] view in [layout] and stores it in its field.
     * [Clickable] views get [target] as click listener and [LongClickable] views as long-click
     * listener, so [target] must implement the matching View listener. Returns the bound views by
     * id. A view the layout lacks leaves its field unset and is logged, except for
     * [InjectByName], whose views are optional.
     */
    @JvmStatic
    fun injectViews(target: Any, layout: View): SparseArray<View> {
        val views = SparseArray<View>()
        for (field in fieldsOf(target.javaClass)) {
            val inject = field.getAnnotation(InjectView::class.java)
            val byName = field.getAnnotation(InjectByName::class.java)
            val id = when {
                inject != null -> if (inject.value != 0) inject.value else inject.id
                byName != null -> layout.resources.getIdentifier(byName.value, "id", layout.context.packageName)
                else -> continue
            }
            val view: View? = if (id != 0) layout.findViewById(id) else null
            if (view == null) {
                if (inject != null) {
                    Log.e(TAG, "${target.javaClass.simpleName}.${field.name}: no view 0x${Integer.toHexString(id)} in the layout")
                }
                continue
            }
            field.isAccessible = true
            field.set(target, view)
            views.put(id, view)

            if (field.isAnnotationPresent(Clickable::class.java)) {
                view.setOnClickListener(target as View.OnClickListener)
            }
            if (field.isAnnotationPresent(LongClickable::class.java)) {
                view.setOnLongClickListener(target as View.OnLongClickListener)
            }
        }
        return views
    }

    /**
     * Colours every view field of [target] that carries a branding annotation, from the current
     * branding settings. Fields that hold no view yet are skipped.
     */
    @JvmStatic
    fun recolorViews(target: Any) {
        val settings = BriaGraph.settings
        val coloring = BriaGraph.coloring
        for (field in fieldsOf(target.javaClass)) {
            val annotations = field.annotations
            if (annotations.isEmpty()) continue
            field.isAccessible = true
            val view = field.get(target) as? View ?: continue
            for (annotation in annotations) {
                try {
                    when (annotation) {
                        is ColorText -> colorText(view as TextView, annotation.setting(), settings)
                        is ColorTextContrasted -> colorTextContrasted(view as TextView, annotation.setting(), settings)
                        is ColorTextContrastedStateList -> colorTextContrastedStateList(view as TextView,
                            annotation.setting("normalColor"), annotation.setting("backgroundOnTouch"), settings)
                        is ColorBackgroundSolid -> colorBackgroundSolid(view, annotation.setting(), settings)
                        is ColorBackgroundDrawable -> colorBackgroundDrawable(view, annotation.setting(), settings)
                        is ColorImageView -> colorImageView(view as ImageView, annotation.setting(), settings, coloring)
                        is ColorImageViewWithContrastTintBothForNormalAndClicked ->
                            colorImageViewWithContrastTintBothForNormalAndClicked(view as ImageView,
                                annotation.setting("normalTint"), annotation.setting("backgroundOnTouch"), settings, coloring)
                        is ColorImageViewWithContrastTintWhenClicked ->
                            colorImageViewWithContrastTintWhenClicked(view as ImageView,
                                annotation.setting("normalTint"), annotation.setting("backgroundOnTouch"), settings, coloring)
                        is ColorFloatingActionButton -> colorFloatingActionButton(view as FloatingActionButton, annotation.setting(), settings, coloring)
                        is ColorProgressBar -> colorProgressBar(view as ProgressBar, annotation.setting(), settings)
                        is ColorLogo -> colorLogo(view as ImageView, annotation.setting(), settings, coloring)
                        is ColorLogoContrasted -> colorLogoContrasted(view as ImageView,
                            annotation.setting("normalColor"), annotation.setting("touchedColor"), settings, coloring)
                        is ColorAnswerView -> colorAnswerView(view as AnswerView,
                            annotation.setting("backColor"), annotation.setting("foreColor"), settings)
                        is ColorDialerButton -> colorDialerButton(view as DialerButton, settings)
                        is ColorTabLayout -> colorTabLayout(view as TabLayout, settings)
                        is ColorIndexLettersView -> colorIndexLettersView(view as IndexLettersView, settings)
                        is RippleOnTouchBounded -> rippleOnTouchBounded(view, annotation.setting(), settings)
                        is RippleOnTouchUnbounded -> rippleOnTouchUnbounded(view, annotation.setting(), settings)
                        is ColorToolbar -> ColorToolbarImpl(view.context, settings, coloring)
                            .colorToolbar(view as Toolbar, annotation.setting(), Optional.missing())
                    }
                } catch (e: ClassCastException) {
                    Log.e(TAG, "${target.javaClass.simpleName}.${field.name}: @${annotation.annotationClass.java.simpleName} does not fit ${view.javaClass.simpleName}", e)
                }
            }
        }
    }

    /**
     * The setting of a one-setting branding annotation, whatever its member is called; with more
     * than one setting member, the positional one (`value`).
     */
    private fun Annotation.setting(): ESetting {
        val members = annotationClass.java.declaredMethods.filter { it.returnType == ESetting::class.java }
        val member = members.singleOrNull() ?: annotationClass.java.getMethod("value")
        return member.invoke(this) as ESetting
    }

    private fun Annotation.setting(member: String): ESetting =
        annotationClass.java.getMethod(member).invoke(this) as ESetting

    /**
     * The fields of [clazz] and its superclasses, up to (not including) Object.
     */
    private fun fieldsOf(clazz: Class<*>): List<Field> {
        val fields = ArrayList<Field>()
        var current: Class<*>? = clazz
        while (current != null && current != Any::class.java) {
            fields.addAll(current.declaredFields)
            current = current.superclass
        }
        return fields
    }
}
