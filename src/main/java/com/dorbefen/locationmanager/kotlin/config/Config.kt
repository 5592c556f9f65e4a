package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig

/** Typed configuration over the persisted SDK config. */
class Config(private val context: Context) {

    /** Applies [block] on top of the persisted config and commits; nothing is written if it throws. */
    fun edit(block: ConfigEditor.() -> Unit) {
        val editor = TSConfig.getInstance(context).edit()
        ConfigEditor(editor).block()
        editor.commit()
    }
}
