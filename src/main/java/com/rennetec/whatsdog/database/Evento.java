/*
 * Holds one event's entrada and salida timestamp strings and derives display fields from them:
 * formatFields turns each into an HH:mm time and a day label. Instances are passed around as
 * Parcelables, and the parcel constructor reads the six fields in the same order that
 * writeToParcel writes them.
 */
package com.rennetec.whatsdog.database;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.AppUtils;

@SuppressLint("SimpleDateFormat")
public class Evento implements Parcelable{

	private String entrada;
	private String salida;
	private String horaEntrada;
	private String horaSalida;
	private String diaSalida;
	private String diaEntrada;
	
	/**
	 * Each string must be in Timestamp.valueOf form (yyyy-mm-dd hh:mm:ss with an optional
	 * fraction) or else be null, "null" or empty; any other text makes formatFields throw
	 * IllegalArgumentException.
	 */
	public Evento(String entrada, String salida){
		this.entrada = entrada;
		this.salida = salida;
		
		formatFields();
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so reordering one side
	 * without the other would swap values between fields.
	 */
	public Evento(Parcel parcel) {
		diaSalida = parcel.readString();
		diaEntrada = parcel.readString();

		entrada = parcel.readString();
		horaEntrada = parcel.readString();
		horaSalida = parcel.readString();
		salida = parcel.readString();
	}
	
	public String getEntrada() {
		return entrada;
	}

	public String getSalida() {
		return salida;
	}

	public String getHoraEntrada() {
		return horaEntrada;
	}

	public String getHoraSalida() {
		return horaSalida;
	}

	public String getDiaSalida() {
		return diaSalida;
	}

	public String getDiaEntrada() {
		return diaEntrada;
	}

	@SuppressLint("SimpleDateFormat")
	private void formatFields(){
		Date parsed = new Date();
		SimpleDateFormat horaSdf = new SimpleDateFormat("HH:mm"), diaSdf = new SimpleDateFormat("dd/MM/yyyy");
		if(entrada!=null && !entrada.equals("null") && !entrada.equals("")){
			parsed.setTime(Timestamp.valueOf(entrada).getTime());
			horaEntrada = horaSdf.format(parsed);
			
			// The result picks the label: below 1 gives an empty day, below 2 gives "ayer", and
			// anything else gives the full dd/MM/yyyy date.
			long diff = AppUtils.daysFromToday(parsed);
			if(diff<1)
				diaEntrada = "";
			else if(diff<2)
				diaEntrada = "ayer";
			else
				diaEntrada = diaSdf.format(parsed);
		}
		else{
			// With no usable entrada, diaEntrada is left unset and stays null, just as diaSalida
			// does for a missing salida.
			horaEntrada = "";
		}
		
		if(salida!=null && !salida.equals("null") && !salida.equals("")){
			parsed.setTime(Timestamp.valueOf(salida).getTime());
			horaSalida = horaSdf.format(parsed);
			diaSalida = diaSdf.format(parsed);
		}
		else{
			horaSalida = "";
		}
	}
	
	@Override
	public String toString(){
		return "Hora de salida: "+salida+" Hora de entrada: "+entrada;
	}

	public static final Parcelable.Creator<Evento> CREATOR
			= new Parcelable.Creator<Evento>() {
		public Evento createFromParcel(Parcel in) {
			return new Evento(in);
		}

		public Evento[] newArray(int size) {
			return new Evento[size];
		}
	};

	/**
	 * Leaves every field null, including the derived hour and day fields, because formatFields is
	 * not called.
	 */
	public Evento(){
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {

		parcel.writeString(getDiaSalida());
		parcel.writeString(getDiaEntrada());
		parcel.writeString(getEntrada());
		parcel.writeString(getHoraEntrada());
		parcel.writeString(getHoraSalida());
		parcel.writeString(getSalida());
	}
}
