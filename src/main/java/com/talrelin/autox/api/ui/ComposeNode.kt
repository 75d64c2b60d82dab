/*
 * The nodes a UI script builds: text nodes, and elements whose tag names the component that draws
 * them, with props, named templates, events and children.
 */
package com.talrelin.autox.api.ui

abstract class ComposeNode

class ComposeTextNode(val text: String) : ComposeNode()

class ComposeElement(val tag: String) : ComposeNode() {
    private val props = HashMap<String, Any?>()
    val templates = HashMap<String, ComposeNode>()
    val events = HashMap<String, () -> Unit>()
    val children = ArrayList<ComposeNode>()

    fun readProp(name: String): Any? = props[name]

    fun setProp(name: String, value: Any?) {
        props[name] = value
    }

    fun findTemplate(name: String): ComposeNode? = templates[name]

    fun getEvent(name: String): (() -> Unit)? = events[name]
}
