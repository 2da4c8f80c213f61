package cc.galvevo.quiz.child

/** 一项权限/设置的状态。bad=未满足时的提示，go=去设置的操作。 */
class PermissionItem(val name: String, val ok: Boolean, val bad: String, val go: () -> Unit)
