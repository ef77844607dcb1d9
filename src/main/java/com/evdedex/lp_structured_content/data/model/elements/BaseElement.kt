package com.evdedex.lp_structured_content.data.model.elements

import com.evdedex.lp_structured_content.ui.visitor.ViewBuilderVisitor

/**
 * Any structured content element: it hands itself to the visitor that builds its view.
 */
abstract class BaseElement {
    /**
     * Each subclass calls the visit overload for its own type.
     */
    abstract fun accept(visitor: ViewBuilderVisitor)
}
