/* Stand-in for the Amazon ad SDK (bidding; not rebuilt; see README). */
package com.amazon.device.ads;

enum DtbMetric { AAX_NETWORK_FAILURE, AAX_BID_TIME, AAX_PUNTED }
