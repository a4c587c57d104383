package com.google.ads.mediation;

/** Test data: the adapter type that a client app of the gms library would hold. */
public interface MediationAdapter {
}
