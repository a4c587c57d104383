/*
 * Runs two checks under Robolectric: a class-name list is handed to ll.a, and hl$a and hl$b are
 * written to one parcel and read back.
 */
package com.google.android.gms.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GmsFragmentsTest {

  @Test
  public void adapterBitStringSetsBitOfEachAdapterThatLoads() {
    // The list mixes a MediationAdapter class given twice, a class that loads but doesn't
    // implement it, and a name with no class.
    String adapters = "com.google.ads.mediation.TestAdapter,java.lang.String,no.such.Adapter,"
        + "com.google.ads.mediation.TestAdapter";
    String bits = ll.a(RuntimeEnvironment.getApplication(), adapters,
        RuntimeEnvironment.getApplication().getPackageName());
    assertEquals("9", bits);
    assertEquals("9", ll.a());
  }

  @Test
  public void fragmentsWriteThemselvesToAParcel() {
    Parcel parcel = Parcel.obtain();
    new hl$a(1, new Account("someone@mail.example", "com.google")).writeToParcel(parcel, 0);
    hl$b status = new hl$b();
    status.a = new Status(8);
    status.b = Arrays.asList("x", "y");
    status.writeToParcel(parcel, 0);
    // Rewinds so the reads start at the first write; they must come in the same order, hl$a then
    // hl$b.
    parcel.setDataPosition(0);

    hl$a account = hl$a.CREATOR.createFromParcel(parcel);
    assertEquals(1, account.a);
    assertEquals("someone@mail.example", account.b.name);
    hl$b read = hl$b.CREATOR.createFromParcel(parcel);
    assertEquals(1, read.c);
    assertEquals(8, read.a.statusCode);
    assertEquals(Arrays.asList("x", "y"), read.b);
    assertNull(new hl$a().b);
    parcel.recycle();
  }
}
