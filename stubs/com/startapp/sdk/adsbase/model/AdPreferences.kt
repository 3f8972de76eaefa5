// Stand-in for the Start.io ad SDK's ad preferences, which is not rebuilt here: it holds nothing.
package com.startapp.sdk.adsbase.model

class AdPreferences
