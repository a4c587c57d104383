package com.google.ads.mediation;

/** Test data: a client's adapter. */
public class TestAdapter implements MediationAdapter {
}
