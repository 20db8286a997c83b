/*
 * Mutable holder with no behavior whose public vars and no-argument constructor let fields be set
 * one at a time; most start null.
 */
package com.garberel.rioapp.driver.pojo

import com.fasterxml.jackson.annotation.JsonIgnore

import java.util.Date

class OfferPJO {
    var serviceId: Long? = null
    var type: String? = null
    var tipoServicio: String? = null
    var vehiculo: String? = null

    var telefono: Long? = null
    var nombres: String? = null
    var direccion: String? = null
    var referencia: String? = null
    var barrio: String? = null

    var latitudCliente: Float? = null
    var longitudCliente: Float? = null

    var factorVelocidad: Float? = null
    var latitudDestino: Float? = null
    var longitudDestino: Float? = null

    var fecha: Date? = null

    var tipoSolicitud: String? = null

    var radioBusqueda:Int? = null

    var mascota: Boolean? = null;
    var tamanoMascota: String? = null;
    var nombreMascota: String? = null;
    var medioPago: String? = null;
    var observaciones: String? = null;

    /**
     * Jackson skips this flag when serializing and deserializing, so it stays local and is false
     * on any object Jackson builds.
     */
    @JsonIgnore
    var disable = false

    /**
     * Acceptance coordinates are nullable yet start at 0f rather than null.
     */
    var latitudAceptacion: Float? = 0f

    var longitudAceptacion: Float? = 0f
}
