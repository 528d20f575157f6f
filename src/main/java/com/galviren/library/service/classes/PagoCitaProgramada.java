package com.galviren.library.service.classes;

/**
 * Amounts of a scheduled-appointment payment, handed from ProgramarCitaActivity to the payment
 * tasks. Local only, never serialised. Mensaje is read by the payment tasks but no caller sets
 * it, so it stays "".
 */
public class PagoCitaProgramada {

	private String moneda;
	private String monedaOriginal;
	private Double montoOriginal;
	private String monto;
	private double tasa;
	private String producto;
	private String idCita;
	private String mensaje = "";

	public String getMoneda() {
		return moneda;
	}

	public void setMoneda(String moneda) {
		this.moneda = moneda;
	}

	public String getMonedaOriginal() {
		return monedaOriginal;
	}

	public void setMonedaOriginal(String monedaOriginal) {
		this.monedaOriginal = monedaOriginal;
	}

	public void setMontoOriginal(Double montoOriginal) {
		this.montoOriginal = montoOriginal;
	}

	public String getMonto() {
		return monto;
	}

	public void setMonto(String monto) {
		this.monto = monto;
	}

	public double getTasa() {
		return tasa;
	}

	public void setTasa(double tasa) {
		this.tasa = tasa;
	}

	public String getProducto() {
		return producto;
	}

	public void setProducto(String producto) {
		this.producto = producto;
	}

	public String getIdCita() {
		return idCita;
	}

	public void setIdCita(String idCita) {
		this.idCita = idCita;
	}

	public String getMensaje() {
		return mensaje;
	}
}
