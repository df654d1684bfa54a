/*
 * Holds an installation id and an auth token, both nullable, with value equality over both fields.
 */
package net.ixrino

class InstallationAuth(val fid: String?, val authToken: String?) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is InstallationAuth) return false
    if (this.fid != other.fid) return false
    if (this.authToken != other.authToken) return false
    return true
  }

  override fun hashCode(): Int {
    // A null field hashes as 0, so when both fields are null the result is 31*0+0 = 0.
    var result = fid?.hashCode() ?: 0
    result = 31 * result + (authToken?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "FirebaseInstallationId(fid=$fid, authToken=$authToken)"
  }
}
