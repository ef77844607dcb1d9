package ixrerex.core

/**
 * Kind of travel document detected from a scan; Unknown covers anything outside the listed ICAO
 * and French formats.
 */
enum class TravelDocumentType {
    Unknown,    //scanned document is of unknown type
    MRP,        //ICAO Compliant Machine Readable Passport
    MRV_A,      //ICAO Compliant Machine Readable Visa A type
    MRV_B,      //ICAO Compliant Machine Readable Visa B type
    TD1,        //ICAO Compliant Travel Document TD1 type
    TD2,        //ICAO Compliant Travel Document TD2 type
    CNIS,       //French national identity card
}
