/*
 * Vehicle states with integer codes, several of which share the value 1.
 */
package com.garberel.rioapp.driver.enums

enum class VehicleStatus(val status: Int) {
    AVAILABLE(0),
    UNAVAILABLE(8),
    IN_ASSIGNED_SERVICE(1),
    IN_ASSIGNED_SERVICE_INITIATED(1),
    IN_STREET_SERVICE(1),
    SUSPENDED(7);

    companion object {
        /**
         * Returns the first constant in declaration order whose code matches, so 1 gives
         * IN_ASSIGNED_SERVICE and an unknown code such as 5 gives AVAILABLE.
         */
        fun getStatusDescription(status:Int): VehicleStatus{
            var vehicle = AVAILABLE
            for (st in VehicleStatus.values()){
                if(st.status == status){
                    vehicle = st
                    break
                }
            }
            return vehicle
        }
    }
}
