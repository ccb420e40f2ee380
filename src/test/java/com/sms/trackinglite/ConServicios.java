package com.sms.trackinglite;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import java.io.File;
import java.io.IOException;

import stubs.ServidorStub;

/**
 * Pruebas con los servicios externos de stubs/ en este equipo: HTTP en el puerto 80 de los hosts de
 * stubs/hosts y UDP en el puerto de la plataforma 0.
 */
public abstract class ConServicios {

    protected static ServidorStub servidor;

    @BeforeClass
    public static void iniciarServicios() throws IOException {
        servidor = new ServidorStub(80, new File(System.getProperty("basedir"), "stubs/imagenes"), 56066);
    }

    @AfterClass
    public static void detenerServicios() {
        servidor.detener();
    }

    @Before
    public void limpiarServicios() {
        servidor.recibidos.clear();
    }
}
