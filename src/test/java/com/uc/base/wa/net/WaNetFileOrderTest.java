package com.uc.base.wa.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The order in which one folder's saved files go out. */
public class WaNetFileOrderTest {

    @Test
    public void aCategoryNameWithAnUnderscoreStillOrdersByTime() {
        WaNet.WaUploadProtoctol.FileNameComparator order = new WaNet.WaUploadProtoctol.FileNameComparator(null);
        assertEquals(1, order.compare("1a_b_200.wa", "1a_b_30.wa"));
        assertEquals(-1, order.compare("1a_b_30.wa", "1a_b_200.wa"));
    }
}
