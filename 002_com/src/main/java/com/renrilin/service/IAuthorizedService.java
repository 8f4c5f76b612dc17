package com.renrilin.service;

import com.google.common.util.concurrent.Service;

/**
 * A service that runs only while this computer is authorized: the client service manager starts
 * the bound ones on authorization and stops them on deauthorization.
 */
public interface IAuthorizedService extends Service {
}
