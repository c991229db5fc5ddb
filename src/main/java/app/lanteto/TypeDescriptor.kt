/*
 * Holds an optional type name and description, which the two-argument constructor sets together
 * and the empty constructor leaves null.
 */
package app.lanteto

class TypeDescriptor {

    private var desc: String? = null
    private var typeName: String? = null

    fun getDesc(): String? {
        return desc
    }

    fun getTypeName(): String? {
        return typeName
    }

    constructor(typeName: String, desc: String) {
        this.typeName = typeName
        this.desc = desc
    }

    constructor()
}
