/*
 * A printer is identified by its address. Two printers with the same address are equal whatever
 * their names.
 */
package net.belrilor.demirbas.model

import com.qualeno.mylib.interfaces.JSONConvertable

class Printer(val address: String, val name: String) : JSONConvertable {

    override fun equals(other: Any?): Boolean {
        return (other as? Printer)?.address == this.address
    }

    override fun hashCode(): Int = address.hashCode()
}
