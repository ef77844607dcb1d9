package com.evdedex.lp_structured_content.data.model.elements

/**
 * An element parsed from one JSON object of the structured content tree.
 */
abstract class SimpleElement : BaseElement()
