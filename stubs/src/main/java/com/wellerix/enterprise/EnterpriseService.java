// Stand-in for the maker's enterprise library EnterpriseService: the type of a server's main
// service, as handed to the DebugServer.
package com.wellerix.enterprise;

public interface EnterpriseService {
}
