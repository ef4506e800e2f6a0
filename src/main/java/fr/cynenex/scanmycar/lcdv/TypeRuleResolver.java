/*
 * Rule attribute kinds; each constant's name is the key a rule uses to find its resolver.
 */
package fr.cynenex.scanmycar.lcdv;

public enum TypeRuleResolver {

    B0B_marque,
    B0A_B0B_B0C_famille,
    B0G_transmission,
    B0K_B0L_anneemodele,
    B0D_silhouette,
    modele,
    DCX_direction;

}
