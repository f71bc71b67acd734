/*
 * Supplies two small views: a spinner of strings that hides its adapter behind index and value
 * getters, and a text view kept square.
 */
package com.galritro.apac.common.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView

/** A drop-down of strings that runs one action whenever the user picks one. */
class CustomInputDropDown(context: Context, attrs: AttributeSet?) : AppCompatSpinner(context, attrs) {

    private var values: List<String> = emptyList()

    fun setStringValues(values: ArrayList<String>) {
        // The list is kept so getSelectedValue can map the spinner's position back to a string.
        this.values = values
        adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, values)
    }

    fun setOnItemSelectedEvent(event: Runnable) {
        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Spinners also report the initial selection once laid out, so the event can run
            // without a user tap.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = event.run()
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    fun getSelectedIndex(): Int = selectedItemPosition

    /**
     * An empty list or no selection (position -1) gives an empty string instead of an exception.
     */
    fun getSelectedValue(): String = values.getOrElse(selectedItemPosition) { "" }
}

/** A text view as wide as it is high, e.g. a round count badge. */
class TextViewEqualWH(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val side = maxOf(measuredWidth, measuredHeight)
        setMeasuredDimension(side, side)
    }
}
