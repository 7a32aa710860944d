/**
 * Declares Vert.x codegen module "service", generating callback-style rather than future-based
 * APIs.
 */
@ModuleGen(name = "service", groupPackage = "io.zalnetia.backend", useFutures = false)
package io.zalnetia.backend.service;

import io.vertx.codegen.annotations.ModuleGen;
