// Stand-in for the host's SDK additional data marker.
package com.intellij.openapi.projectRoots

interface SdkAdditionalData
