// Stand-in for the Facebook Android SDK's GraphResponse (the answer of a GraphRequest).
package com.facebook;

public class GraphResponse {
}
