/*
 * Holds one permission row's name, ok flag, bad text and go action, all fixed at construction.
 */
package cc.galvevo.quiz.child

class PermissionRow(val name: String, val ok: Boolean, val bad: String, val go: () -> Unit)
