package br.com.dalsano.update.utils;

/** Mesma decriptografia da suite (br.com.dalsano.downloadpdv.utils.BeanCripto). */
public class BeanCripto extends br.com.dalsano.downloadpdv.utils.BeanCripto {
}
