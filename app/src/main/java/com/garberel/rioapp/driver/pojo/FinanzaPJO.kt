/*
 * Mutable holder of four nullable fields, all null until set.
 */
package com.garberel.rioapp.driver.pojo

import java.util.Date

class FinanzaPJO {

    var tipo: String? = null
    var valor: Long? = null
    var descripcion: String? = null
    var fecha: Date? = null
}
