/*
 * The four outcomes assignable to each legacy route or endpoint spec.
 */
package cn.elrozo.student.core.migration

enum class MigrationDisposition {
    MIGRATE,
    MERGE,
    DISCARD,
    PENDING,
}
