/*
 * Mutable data holder with no behavior; every property is a public var with a default value, so
 * the class has a no-argument constructor and callers set fields one at a time.
 */
package com.garberel.rioapp.driver.pojo

import java.util.Date

class AnswerPJO {

    var date: Date? = null
    /**
     * timeSuspended, acceptTime, estimatedTime and answerCount are non-null Ints starting at 0, so
     * an unset value reads the same as an explicit zero.
     */
    var timeSuspended = 0
    var type: String? = null
    var serviceId: Long? = null
    var telefono: Long? = null
    var areaMetropolitana: Long? = null
    var acceptTime = 0
    var estimatedTime = 0
    var serviceLatitude = 0f
    var serviceLongitude = 0f
    var answerCount = 0
    var id: String? = null
    var nombres: String? = null
    var direccion: String? = null
    var referencia: String? = null

    var conductorId: String? = null
    var imei: String? = null
    var placa: String? = null

    var message: String? = null

    var tiempoDestino: String? = null
    var direccionDestino: String? = null
    var distanciaDestino: String? = null
    var tarifaDestino: String? = null

    var audioCode :Int? = null;

    var canal:String? = null;

    var tipoSolicitud:String? = null

    var tipoComunicacionVehiculo:String? = null

    var tipoServicio:String? = null

    var subType:String? = null


    var mascota = false
    var nombreMascota: String? = null
    var tamanoMascota: String? = null
    var observaciones: String? = null
    var medioPago: String? = null
    var auth = false

    /**
     * Destination coordinates are nullable, unlike serviceLatitude and serviceLongitude, which
     * start at 0f.
     */
    var latitudDestino: Float? = null
    var longitudDestino: Float? = null

    var valorTaximetro: Float? = null
}
