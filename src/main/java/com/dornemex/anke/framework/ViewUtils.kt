/*
 * View helpers: inflate a layout against this parent without attaching it, and put an EditText
 * cursor after its text.
 */
package com.dornemex.anke.framework

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

/**
 * 加载布局，不添加到父布局
 */
fun ViewGroup.inflate(layout: Int): View {
    return LayoutInflater.from(context).inflate(layout, this, false)
}

/**
 * 光标移到文字末尾
 */
fun EditText.updateCursorLocation() {
    setSelection(text.length)
}
