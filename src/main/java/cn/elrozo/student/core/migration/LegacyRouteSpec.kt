/*
 * Records a legacy route's path, title, migration disposition and nullable target.
 */
package cn.elrozo.student.core.migration

data class LegacyRouteSpec(
    val path: String,
    val title: String,
    val disposition: MigrationDisposition,
    val target: String?,
)
