// Stand-in for com.daasuu.bl.ArrowDirection (the BubbleLayout library, not served here): the edge of a
// BubbleLayout that carries its arrow.
package com.daasuu.bl;

public enum ArrowDirection {
    TOP,
    BOTTOM
}
