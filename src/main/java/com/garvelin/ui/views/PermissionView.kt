/*
 * Inflates a permission row into itself and exposes setters for its title, body and status texts.
 * Each setter looks its view up by id on every call. Click handling is redirected to the header
 * row instead of the whole view.
 */
package com.garvelin.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.appcompat.widget.LinearLayoutCompat
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.ui.R

class PermissionView
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
    ) : LinearLayout(context, attrs, defStyleAttr) {
        init {
            val layoutInflater = LayoutInflater.from(context)
            layoutInflater.inflate(R.layout.view_permission, this, true)
        }

        fun setBodyText(value: String) = findViewById<GarvelinTextView>(R.id.tvBody).setText(value)

        // Any listener, including null to clear it, goes to llHeader only, so taps outside the
        // header reach nothing set through this method.
        override fun setOnClickListener(listener: OnClickListener?) {
            findViewById<LinearLayoutCompat>(R.id.llHeader).setOnClickListener(listener)
        }

        fun setStatusText(value: String) = findViewById<GarvelinTextView>(R.id.tvStatus).setText(value)

        fun setTitleText(value: String) = findViewById<GarvelinTextView>(R.id.tvTitle).setText(value)
    }
