/*
 * Report categories, one per pager page, in page order.
 */
package org.soldavio.strikecom.adapter.report

enum class Type {
    Territory,
    Industry,
    Reason,
    Type
}
